/*
 * Lists the pictures attached to one form as an XML document. The formID request parameter selects
 * the pictures through the picture persist manager, and contructs turns each picture into a
 * picture element. The document is encoded as UTF-8 in memory and written after a success byte. A
 * null list gets a not-found message, a database error gets an error message, and the output is
 * closed in the finally block.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormPicture;
import com.neusoft.form.api.FormPicturePersistManager;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * <br>
 * <b>功能：</b>LoadPictureListCommand<br>
 * <b>功能说明：</b>读取表单的图片列表<br>
 * <br>
 */
public class LoadPictureListCommand extends DefaultFormCommand {
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	private static ResourceBundle bundle = ResourceBundle
	.getBundle("com.neusoft.form.resource.ApplicationResources");

	public void execute(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		super.execute(req, res);
		ObjectOutputStream out=new ObjectOutputStream(res.getOutputStream());
		try {
			
			FormPicturePersistManager manager = getManagerFactory()
					.getFormPicturePersistManager(); //得到管理器
			String id=req.getParameter("formID");
			// An absent or empty formID throws a plain Exception, which is not caught here. The
			// finally block still closes the output before the exception leaves the method.
			if(id==null||id.equals("")){
				throw new Exception(bundle.getString("form.error.noform"));
			}
			List pictureList=manager.loadPictureListByFormID(id);
			// Only a null list counts as missing. An empty list produces a pictures element with
			// no children.
			if(pictureList!=null){
				out.writeByte(FormConstants.LOAD_SUCCESS);
				//把图片信息按照Xml的形式输出
				ByteArrayOutputStream bos=new ByteArrayOutputStream(); 
				// The document is encoded in a byte buffer so it can be written in one call after
				// the success marker.
				OutputStreamWriter writer=new OutputStreamWriter(bos,"utf-8");
				writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
				writer.write("<pictures>\n");
				FormPicture pic=null;
				for(int i=0;i<pictureList.size();i++){
					pic=(FormPicture)pictureList.get(i);
					writer.write(contructs(pic));
					writer.write("\n");
				}
				writer.write("</pictures>");
				writer.flush();
				writer.close();
				out.write(bos.toByteArray());
				out.flush();
			}
			else{
				FormMsgWriter.writeMessage(out, FormConstants.OBJECT_NOT_FOUND,
						bundle.getString("form.error.noobject"));
				logger.error(bundle.getString("form.error.noobject"));
				out.close();
				return;
			}
		} catch (FormDBException e) {
			//打印错误信息
			e.printStackTrace();
			logger.error("LoadFormPictur Error Message: " + e.getMessage());
			FormMsgWriter.writeMessage(out, FormConstants.ERROR, "Error Message: " + e.getMessage());
		}finally{
			if(out!=null)
				out.close();
		}

	}
	/**
	 * Builds one picture element with the children id, type and name, where name holds the value
	 * of getFile. Values are appended exactly as returned, with no escaping, and a null value
	 * leaves its element empty.
	 */
	private String contructs(FormPicture pic){
		StringBuffer sb=new StringBuffer();
		sb.append("<picture>");
		sb.append("<id>");
		String txt=pic.getID();
		if(txt==null)
			txt="";
		sb.append(txt);
		sb.append("</id>");
		sb.append("<type>");
		txt=pic.getType();
		if(txt==null)
			txt="";
		sb.append(txt);
		sb.append("</type>");
		sb.append("<name>");
		txt=pic.getFile();
		if(txt==null)
			txt="";
		sb.append(txt);
		sb.append("</name>");
		sb.append("</picture>");
		return sb.toString();
	}
}
