/*
 * Receives a form privilege policy in the request body and stores it with storePrivilegePolicies.
 * Both streams are Java serialization streams, so the client must write a serialization header
 * before the data. The fields come in this order: id, forID, description, author, creation time
 * and modify time. Each field is an int length followed by its bytes. Then come one more int and
 * the content up to the end of the stream. I/O failures are reported and rethrown; other failures
 * are only reported.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormPrivilege;
import com.neusoft.form.api.FormPrivilegeFactory;
import com.neusoft.form.api.FormPrivilegePersistManager;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StoreFormPrivilegeCommand extends DefaultFormCommand {

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle		=ResourceBundle.getBundle("com.neusoft.form.resource.ApplicationResources");
	public void execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
		super.execute(request, response);
		
		ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
		// The output stream is built first: ObjectOutputStream writes its header on construction,
		// while the ObjectInputStream constructor blocks until it has read the client's header.
		ObjectInputStream in = new ObjectInputStream(request.getInputStream());


		try {
			FormPrivilegePersistManager manager = getManagerFactory().getFormPrivilegeManager();
			SimpleDateFormat df =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");	

			// Fields are read in a fixed order with no names, so the sender must write id, forID,
			// description, author and the two times in exactly this order.
			int len = in.readInt();
			byte[] data = readBytes(in, len);
			String id = new String(data);

			len = in.readInt();
			data = readBytes(in, len);
			String forID = new String(data);


			len = in.readInt();
			data = readBytes(in, len);
			String description = new String(data);

			len = in.readInt();
			data = readBytes(in, len);
			String author = new String(data);

			len = in.readInt();
			data = readBytes(in, len);
			String creationTime = new String(data);
			Timestamp ctime = null;
			try{ /*如果解析时间出错，则为系统时间*/
				Date date = df.parse(creationTime); 
				ctime = new Timestamp(date.getTime());
			}catch(ParseException e){
				ctime = new Timestamp(System.currentTimeMillis());
			}

			len = in.readInt();
			data = readBytes(in, len);
			String modifyTime = new String(data);
			Timestamp mtime = null;
			try{ /*如果解析时间出错，则为空*/
				Date date = df.parse(modifyTime); 
				mtime = new Timestamp(date.getTime());
			}catch(ParseException e){}



			// the content length is sent but not used; the rest of the stream is the content
			len = in.readInt();
			data = new byte[1024];
			// Collects the content in chunks of at most 1024 bytes until read returns -1, holding
			// it all in memory before createFormPrivilege.
			int count = in.read(data);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			while(count > 0){
				content.write(data,0,count);
				count = in.read(data);
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(content.toByteArray());
			FormPrivilege privilege = FormPrivilegeFactory.createFormPrivilege(id,forID,description,author,ctime,mtime,bis);
			manager.storePrivilegePolicies(privilege);
			FormMsgWriter.writeMessage(out, FormConstants.STORE_SUCCESS, bundle.getString("form.info.saveok"));
			logger.info(bundle.getString("form.info.saveok"));
		}  catch (IOException e) {
			
			logger.error("Error Message: " + e.getMessage());
			FormMsgWriter.writeMessage(out, FormConstants.ERROR, "Error Message: " + e.getMessage());
			// The client is sent the error message first, then the IOException propagates out of
			// execute.
			throw e;
		} catch (Exception e ) {
			logger.error("Error Message: " + e.getMessage());
			FormMsgWriter.writeMessage(out, FormConstants.ERROR, "Error Message: " + e.getMessage());
		}
	}

	/**
	 * Reads up to len bytes, looping because each read may return fewer bytes than asked, and asks
	 * for at most 1024 at a time. If the stream ends first, the bytes read so far are returned. A
	 * negative len throws IOException, and len 0 returns an empty array. For example, len 1500
	 * takes 1024 then 476 bytes.
	 */
	private static byte[] readBytes(ObjectInputStream in, int len) throws IOException {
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
