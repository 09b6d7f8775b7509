/*
 * Loads a single form template by name and sends it to the client. The request body carries the
 * name as a four-byte length followed by that many bytes, which readBytes collects, and the
 * template is then fetched through the form persist manager. A found template is answered with a
 * success byte followed by its raw data, and a missing one with a not-found message. Database
 * errors are reported to the client instead of being thrown.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormDef;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * <br>
 * <b>功能：</b>LoadFormTemplateCommand<br>
 * <b>功能说明：</b>读取单表页模板<br>
 * <br>
 */
public class LoadFormTemplateCommand extends DefaultFormCommand {
	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.resource.ApplicationResources");

	public void execute(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		super.execute(req, res);
		ObjectOutputStream out=new ObjectOutputStream(res.getOutputStream());
		try {
			DataInputStream in=new DataInputStream(req.getInputStream());
			// readInt expects the big-endian four-byte length sent by the client. A body that ends
			// before four bytes arrive throws EOFException.
			int len=in.readInt();
			// The bytes are decoded with the platform default charset. readBytes never returns
			// null, so only the empty check can trigger: a length of 0 yields "" and the no-form
			// exception.
			String formName=new String(readBytes(in,len));
			if(formName==null||formName.equals("")){
				throw new Exception(bundle.getString("form.error.noform"));
			}
			in.close();
			FormPersistManager manager = getManagerFactory()
					.getFormPersistManager();
			
			FormDef form = manager.loadFormTemleteByName(formName);
			if (form == null) {
				FormMsgWriter.writeMessage(out, FormConstants.OBJECT_NOT_FOUND,
						bundle.getString("form.error.noobject"));
				logger.error(bundle.getString("form.error.noobject"));
				out.close();
				return;
			}
			InputStream formData= (InputStream) form.getData();
			if(formData==null)
				throw new IOException(bundle.getString("form.error.dataerror"));
			//返回正常时的标志
			out.writeByte(FormConstants.LOAD_SUCCESS);
			byte data[]=new byte[1024]; 
            int cnt=formData.read(data);
			while(cnt>0){
				out.write( data, 0,cnt); 
               cnt=formData.read(data);
			}
			formData.close();
			out.flush();
			out.close();
			
		} catch (FormDBException e) {
			// 打印错误信息
			e.printStackTrace();
			logger.error("Error Message: " + e.getMessage());
			FormMsgWriter.writeMessage(out, FormConstants.ERROR, "Error Message: " + e.getMessage());
		} 

	}

	/**
	 * Reads up to len bytes in chunks of at most 1024, counting len down after each read. For len
	 * 2500 it asks for 1024, 1024 and then 452 bytes. If the stream ends first, it returns only
	 * what arrived instead of failing, and a negative length is rejected with an IOException.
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
}
