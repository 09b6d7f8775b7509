/*
 * Receives a picture that belongs to a form in the request body and stores it with storePicture.
 * The body has four length-prefixed text fields: picture id, form id, type and name. Then come one
 * more int and the image bytes up to the end of the stream. A status message goes back on a
 * DataOutputStream. Only FormDBException is reported to the client; an IOException propagates out
 * of execute.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormPicture;
import com.neusoft.form.api.FormPictureFactory;
import com.neusoft.form.api.FormPicturePersistManager;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class StorePictureCommand extends DefaultFormCommand {

	private static Logger logger = Logger.getLogger("UniEAP_Form");


	public void execute(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		super.execute(request, response);
		DataOutputStream out = new DataOutputStream(response.getOutputStream());
		DataInputStream in = new DataInputStream(request.getInputStream());

		try {
			FormPicturePersistManager picturePersitManager = getManagerFactory().getFormPicturePersistManager();
			// Each field is an int length then its bytes, decoded with the platform default
			// charset; the order picID, formID, picTYPE, picNAME must match the sender.
			int len = in.readInt();
			byte[] data = readBytes(in, len);
			String picID = new String(data);

			len = in.readInt();
			data = readBytes(in, len);
			String formID = new String(data);

			len = in.readInt();
			data = readBytes(in, len);
			String picTYPE = new String(data);

			len = in.readInt();
			data = readBytes(in, len);
			String picNAME = new String(data);
			
			// the content length is sent but not used; the rest of the stream is the content
			len = in.readInt();
			data = new byte[1024];
			// Buffers the whole picture in memory, 1024 bytes per read at most, until read returns
			// -1.
			int count = in.read(data);
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			while(count > 0){
				content.write(data,0,count);
				count = in.read(data);
			}
			ByteArrayInputStream dataStream = new ByteArrayInputStream(content.toByteArray());

			FormPicture formPic = FormPictureFactory.createFormPicture(picID,formID,picTYPE,picNAME,dataStream);

			picturePersitManager.storePicture(formPic);

			FormMsgWriter.writeMessage(out, FormConstants.STORE_SUCCESS, "StoreFormPictue Message: stores form successfully!");
			logger.info("StoreFormPictue Message: stores form successfully!");
		} catch (FormDBException e) {
			logger.error("StoreFormPictue Error Message: " + e.getMessage());
			FormMsgWriter.writeMessage(out, FormConstants.ERROR, "StoreFormPictue Error Message: " + e.getMessage());
		}
	}

	/**
	 * Loops because a single read may return fewer bytes than requested, taking at most 1024 per
	 * call. If the stream ends early, the shorter array is returned. A negative len throws
	 * IOException. For example, len 100 takes one read of 100 bytes.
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
