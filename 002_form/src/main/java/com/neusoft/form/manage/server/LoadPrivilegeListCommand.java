/*
 * Returns the privileges defined for one form as an XML document. The form ID arrives in the
 * request body as a length-prefixed byte string, which is read through an ObjectInputStream and
 * readBytes. The privilege manager supplies the list, and contructs turns each entry into a
 * privilege element. The UTF-8 document is written after a success byte. A null list gets a
 * not-found message and database errors get an error message, while other exceptions leave the
 * method.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormPrivilege;
import com.neusoft.form.api.FormPrivilegePersistManager;
import com.neusoft.form.engine.util.ConvertionUtil;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * <br>
 * <b>功能：</b>LoadPrivilegeListCommand<br>
 * <br>
 */
public class LoadPrivilegeListCommand extends DefaultFormCommand {
	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.resource.ApplicationResources");

	public void execute(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		super.execute(req, res);
		ObjectOutputStream out = new ObjectOutputStream(res.getOutputStream());
		// The ObjectInputStream constructor reads and checks a serialization stream header from
		// the request body. The client must therefore send that header before the length, and a
		// body without it fails here, before the try block is entered.
		ObjectInputStream in=new ObjectInputStream(req.getInputStream());
		try {
			FormPrivilegePersistManager manager = getManagerFactory()
					.getFormPrivilegeManager();
			// readInt reads four bytes in big-endian order, so the bytes 00 00 00 05 mean that
			// five bytes of ID follow.
			int len=in.readInt();
			// The ID is decoded with the platform default charset. A length of 0 gives an empty
			// ID, which triggers the no-form exception.
			String formID=new String(readBytes(in,len));
			if(formID==null||formID.equals(""))
				throw new Exception(bundle.getString("form.error.noform"));
			List formPrivilegeList = manager.getPrivilegesByFormID(formID);
			// Only a null list counts as missing. An empty list still gets a success byte and an
			// empty privileges element.
			if (formPrivilegeList == null) {
				FormMsgWriter.writeMessage(out, FormConstants.OBJECT_NOT_FOUND,
						bundle.getString("form.error.noobject"));
				logger.error(bundle.getString("form.error.noobject"));
				out.close();
				return;
			}
			//返回正常时的标志
			out.writeByte(FormConstants.LOAD_SUCCESS);
			//把权限定义按照Xml的形式输出
			ByteArrayOutputStream bos=new ByteArrayOutputStream(); 
			OutputStreamWriter writer=new OutputStreamWriter(bos,"utf-8");
			writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			writer.write("<privileges>\n");
			FormPrivilege privilege=null;
			for(int i=0;i<formPrivilegeList.size();i++){
				privilege=(FormPrivilege)formPrivilegeList.get(i);
				writer.write(contructs(privilege));
				writer.write("\n");
			}
			writer.write("</privileges>");
			writer.flush();
			writer.close();
			out.write(bos.toByteArray());
			out.flush();
			out.close();
		} catch (FormDBException e) {
			//打印错误信息
			e.printStackTrace();
			logger.error("LoadFormPictur Error Message: " + e.getMessage());
			FormMsgWriter.writeMessage(out, FormConstants.ERROR, "Error Message: " + e.getMessage());
		} 

	}
	/**
	 * Collects exactly len bytes when the stream holds them, in reads of at most 1024 bytes. If
	 * the stream ends early it returns a shorter array instead of failing, and a negative len is
	 * rejected with an IOException.
	 */
	private static byte[] readBytes(InputStream in, int len) throws IOException {
		if (len < 0)
			throw new IOException("Invalid length: " + len);
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 1024));
		byte[] chunk = new byte[1024];
		while (len > 0) {
			int cnt = in.read(chunk, 0, Math.min(len, chunk.length));
			if (cnt < 0)
				break;
			buf.write(chunk, 0, cnt);
			len -= cnt;
		}
		return buf.toByteArray();
	}
	/**
	 * Builds one privilege element with the children id, description, author, creationTime and
	 * modifyTime. Strings are escaped with ConvertionUtil.escape and a null value leaves its
	 * element empty. Timestamps are appended through toString without escaping.
	 */
	private String contructs(FormPrivilege privilege){
		StringBuffer sb=new StringBuffer();
		sb.append("<privilege>");
		sb.append("<id>");
		String txt=privilege.getID();
		if(txt==null)
			txt="";
		sb.append(ConvertionUtil.escape(txt));
		sb.append("</id>");
		sb.append("<description>");
		txt=privilege.getDescription();
		if(txt==null)
			txt="";
		sb.append(ConvertionUtil.escape(txt));
		sb.append("</description>");
		sb.append("<author>");
		txt=privilege.getAuthor();
		if(txt==null)
			txt="";
		sb.append(ConvertionUtil.escape(txt));
		sb.append("</author>");
		sb.append("<creationTime>");
		Timestamp time=privilege.getCreationTime();
		if(time==null)
			sb.append("");
		else
			sb.append(privilege.getCreationTime());
		sb.append("</creationTime>");
		sb.append("<modifyTime>");
		time=privilege.getModifyTime();
		if(time==null)
			sb.append("");
		else
			sb.append(privilege.getModifyTime());
		sb.append("</modifyTime>");
		sb.append("</privilege>");
		return sb.toString();
	}
}
