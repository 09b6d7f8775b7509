/*
 * Forwards an org request to a remote servlet over URLConnection and returns its decompressed
 * reply. The param text is compressed into a byte array and sent as one serialized object to the
 * url property, with type and an optional command as query parameters. The reply is read as a
 * String return code followed by a compressed byte array. A session-timeout code or any failure is
 * logged and rethrown to the caller.
 */
package com.neusoft.form.manage.org;

import com.neusoft.form.vml.server.Zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ToolListenerFormManagerOrg implements FormManagerOrg {
	
	public static String REQUEST_PARAM_TYPE = "type";					// 处理类型
	public static String REQUEST_PARAM_COMMAND = "command";				// ToolListener的命令
	
	private static String RTNCODE_SESSION_TIMEOUT = "10001";				// 返回session timeout
	
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	
	/* (non-Javadoc)
	 * @see com.neusoft.form.manage.org.FormManagerOrg#requestOrg(java.util.Properties)
	 */
	public Object requestOrg(Properties props) throws Exception {
		String type = props.getProperty("type");
		String command = props.getProperty("command");
		String param = props.getProperty("param");
		String servletUrl = props.getProperty("url");
		
		// 传递内容压缩
		byte[] xml = Zip.writeCompressObject(param);
		
		// 参数检查
		if (type == null || type.equals(""))
		{
			logger.info("[toollistener]  request param named type not found");
			return null;
		}
		
		// 生成servlet串
		String requestParam = "?" + REQUEST_PARAM_TYPE + "=" + type;
		
		// 增加小助手命令参数
		if (command != null && !command.equals(""))
			requestParam = requestParam + "&" + REQUEST_PARAM_COMMAND + "=" + command;
		
		// 组装请求信息
		String requestUrl = servletUrl + requestParam;
		
		String rtnCode = "";
	
		Object rtnObject = null;
		
		try {
			URL url = new URL(requestUrl);
			// 建立APP和小助手servlet的网络联接，设置以Object操作网络流信息
			URLConnection con = url.openConnection();
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type",
					"application/octet-stream");

			// 发送请求信息
			OutputStream outputStream = con.getOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(
					new BufferedOutputStream(outputStream));
			
			out.writeObject(xml);
			out.flush();
			// The output stream is closed before getInputStream is called, so the whole request is
			// sent before the reply is read.
			out.close();

			// 返回请求处理的信息
			ObjectInputStream in = new ObjectInputStream(
					new BufferedInputStream(con.getInputStream())) {
				// Only byte arrays and String objects may be deserialized from the reply. Any
				// other class stops reading with InvalidClassException, which the catch below logs
				// and rethrows.
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name = desc.getName();
					if (!"[B".equals(name) && !String.class.getName().equals(name))
						throw new InvalidClassException(name, "unexpected class in response");
					return super.resolveClass(desc);
				}
			};
			
			// 先取得返回码
			rtnCode = (String)in.readObject();
			
			// 激活Session失败，或重新登录失败，则抛出异常。
			if (rtnCode != null && rtnCode.equals(RTNCODE_SESSION_TIMEOUT))
			{
				// 记录日志
				logger.info("[toollistener]  session timeout and reconnect failure");
				throw new Exception("[toollistener]  session timeout and reconnect failure");
			}
			
			// 继续读取其它数据
			rtnObject = in.readObject();
			
		} catch (Exception e) {
			// Failures are logged and passed on to the caller.
			logger.info("[toollistener]  request handle failure");
			logger.error(e);
			throw e;
		}
		
		// 解压信息
		return Zip.readCompressObject((byte[])rtnObject);
	}

}
