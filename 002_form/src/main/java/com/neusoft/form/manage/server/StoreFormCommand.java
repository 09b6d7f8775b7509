/*
 * Saves a form definition sent by the client. The request body holds eight length-prefixed byte
 * strings, read in order as ID, name, description, author, category, creation time, modify time
 * and version. These are followed by one more length and then the template bytes, read up to the
 * end of the stream. Pictures stored for that form ID are removed, FormDefFactory builds a FormDef
 * from the fields and the template bytes, and the persist manager stores it. The client gets a
 * store-success or error message through FormMsgWriter on a DataOutputStream.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormDef;
import com.neusoft.form.api.FormDefFactory;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.api.FormPicturePersistManager;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * <br>
 * <b>功能：</b>StoreFormCommand<br>
 * <br>
 */
public class StoreFormCommand extends DefaultFormCommand {
	private static Logger logger = Logger.getLogger("UniEAP_Form");

	public void execute(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		super.execute(req, res);
		DataOutputStream out=new DataOutputStream(res.getOutputStream());
		DataInputStream in=new DataInputStream(req.getInputStream());
		try {
			FormPersistManager manager = getManagerFactory()
					.getFormPersistManager();
			
			//接受前台传递过来的表页参数（多个）
			int len=in.readInt();
			// Every field uses the same framing: readInt gives the byte count and readBytes
			// collects that many bytes. Nothing in the body says which field is which, so the
			// client must send them in exactly this order.
			byte[] data=readBytes(in,len);
			// Each field is decoded with the platform default charset.
			String formID=new String(data);
			len=in.readInt();
			data=readBytes(in,len);
			String name=new String(data);
			len=in.readInt();
			data=readBytes(in,len);
			String description=new String(data);
			len=in.readInt();
			data=readBytes(in,len);
			String author=new String(data);
			len=in.readInt();
			data=readBytes(in,len);
			String category=new String(data);
			len=in.readInt();
			data=readBytes(in,len);
			String creationTime=new String(data);
			Timestamp ctime=null;
			try{
				// The creation time is parsed with the default locale's date-time format. Text in
				// any other form, including an empty string, falls back to the current time.
				Date date=DateFormat.getDateTimeInstance().parse(creationTime);
				ctime=new Timestamp(date.getTime());
			}catch(ParseException pe){
				ctime=new Timestamp(System.currentTimeMillis());
			}
			//修改时间只读取不使用，取当前时间
			len=in.readInt();
			data=readBytes(in,len);
			Timestamp mtime=null;
			try{
				// The stored modify time is the moment this request is handled, whatever the
				// client sent.
				mtime=new Timestamp(System.currentTimeMillis());
			}catch(Exception e){
				
			}
			len=in.readInt();
			data=readBytes(in,len);
			String version=new String(data);
			//表页二进制数据
			len=in.readInt();
			data=new byte[1024];
			// Everything left in the body up to the end of the stream becomes the template. It is
			// copied into content 1024 bytes at a time, and the loop stops when read returns 0 or
			// -1.
			int cnt=in.read(data); 
			ByteArrayOutputStream content=new ByteArrayOutputStream(); 
			while(cnt>0){ 
				content.write(data, 0,cnt); 
				cnt=in.read(data);
			}
			
			//打印相关图片，这里只是简单的删除
			FormPicturePersistManager picturePersitManager=
			getManagerFactory().getFormPicturePersistManager();
			// Pictures are removed before the form is stored. If storeForm then throws
			// FormDBException, the pictures for this form ID are already gone when the error
			// message is sent.
			picturePersitManager.removePicturesByFormID(formID);
			//生成FormDef并且存储在数据库
			ByteArrayInputStream dataStream=new ByteArrayInputStream(content.toByteArray());
			FormDef form=FormDefFactory.createFormDef(formID,name,description,author,category,
					ctime,mtime,version,dataStream);
			manager.storeForm(form);
			// The success message is sent only after storeForm returns without throwing.
			FormMsgWriter.writeMessage(out,FormConstants.STORE_SUCCESS,"StoreForm Message: stores form successfully!");
			logger.info("StoreForm Message: stores form successfully!");
		} catch (FormDBException e) {
			// 打印错误信息
			e.printStackTrace();
			logger.error("StoreForm Error Message: " + e.getMessage());
			FormMsgWriter.writeMessage(out, FormConstants.ERROR,"StoreForm Error Message: " + e.getMessage());
		} 

	}

	/**
	 * Reads up to len bytes in chunks of at most 1024. For len 1500 it asks for 1024 and then 476
	 * bytes. It returns a shorter array if the stream ends early and throws an IOException for a
	 * negative length.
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
