/*
 * Receives a form template in the request body and stores it with storeFormTemplete. The body has
 * seven length-prefixed fields: name, description, author, category, creation time, modify time
 * and version. Then come one more int and the content up to the end of the stream. The result goes
 * back as a status message on a DataOutputStream. Only FormDBException is caught; an IOException
 * propagates from execute without a message.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormDef;
import com.neusoft.form.api.FormDefFactory;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Stores a form template. 
 */
public class StoreFormTemplateCommand extends DefaultFormCommand {

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	public void execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super.execute(request, response);
		DataOutputStream out = new DataOutputStream(response.getOutputStream());
		DataInputStream in = new DataInputStream(request.getInputStream());

		try {
			FormPersistManager manager = getManagerFactory().getFormPersistManager();
			int len = in.readInt();
			byte[] data = readBytes(in, len);
			String name = new String(data);

			len = in.readInt();
			data = readBytes(in, len);
			String description = new String(data);

			len = in.readInt();
			data = readBytes(in, len);
			String author = new String(data);

			len = in.readInt();
			data = readBytes(in, len);
			String category = new String(data);

			len = in.readInt();
			data = readBytes(in, len);
			String creationTime = new String(data);
			Timestamp ctime = null;
			try{ /*如果解析时间出错，则为系统时间*/
				// getDateTimeInstance uses the default locale's medium date-time style, so which
				// text parses depends on the server's locale rather than a fixed pattern.
				Date date = DateFormat.getDateTimeInstance().parse(creationTime); 
				ctime = new Timestamp(date.getTime());
			}catch(ParseException e){
				ctime = new Timestamp(System.currentTimeMillis());
			}

			// the sent modify time is read but the current time is used
			len = in.readInt();
			// These bytes must still be consumed so that the version and content after them are
			// read from the right position.
			data = readBytes(in, len);
			Timestamp mtime = null;
			try{
				mtime = new Timestamp(System.currentTimeMillis());
			}catch(Exception e){}


			len = in.readInt();
			data = readBytes(in, len);
			String version = new String(data);

			// the content length is sent but not used; the rest of the stream is the content
			len = in.readInt();
			data = new byte[1024];
			int count = in.read(data);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			while(count > 0){
				content.write(data,0,count);
				count = in.read(data);
			}
			ByteArrayInputStream dataStream = new ByteArrayInputStream(content.toByteArray());		

			// The form id is passed as an empty string, since the body carries no id field for
			// templates.
			FormDef form = FormDefFactory.createFormDef("",name,description,author,category,ctime,mtime,version,dataStream);

			// Stores the form template. 
			manager.storeFormTemplete(form);

			FormMsgWriter.writeMessage(out, FormConstants.STORE_SUCCESS, "StoreForm Message: stores form successfully!");
			logger.info("StoreForm Message: stores form successfully!");
			
		} catch (FormDBException e) {
			e.printStackTrace();
			logger.error("StoreForm Error Message: " + e.getMessage());
			FormMsgWriter.writeMessage(out, FormConstants.ERROR, "StoreForm Error Message: " + e.getMessage());
		}
	}

	/**
	 * Reads up to len bytes in chunks of at most 1024 and returns fewer if the stream ends early.
	 * A negative len throws IOException, and zero gives an empty array. For example, len 2048 with
	 * full reads takes 1024 and 1024.
	 */
	private static byte[] readBytes(DataInputStream in, int len) throws IOException {
		if (len < 0) {
			throw new IOException("Invalid field length: " + len);
		}
		ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(len, 1024));
		byte[] chunk = new byte[1024];
		int remaining = len;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0) {
				break;
			}
			buf.write(chunk, 0, n);
			remaining -= n;
		}
		return buf.toByteArray();
	}
}
