/*
 * Sends the index of all stored form templates as an XML document. The list comes from the form
 * persist manager, and contructs turns each entry into a form element. The whole document is built
 * in memory as UTF-8 and written after a success byte on an ObjectOutputStream. A null list is
 * answered with a not-found message, and database errors are reported to the client. The finally
 * block closes the output on every path, including after the early close in the not-found branch.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormDefBrief;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.engine.util.ConvertionUtil;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * <br>
 * <b>功能：</b>LoadFormTemplateListCommand<br>
 * <b>功能说明：</b>读取模板索引<br>
 * <br>
 */
public class LoadFormTemplateListCommand extends DefaultFormCommand {
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	private static ResourceBundle bundle = ResourceBundle
	.getBundle("com.neusoft.form.resource.ApplicationResources");

	public void execute(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		super.execute(req, res);
		ObjectOutputStream out=new ObjectOutputStream(res.getOutputStream());
		try {
			
			FormPersistManager manager = getManagerFactory()
					.getFormPersistManager(); //得到表单设置管理
			List formList=manager.getFormTemleteList();
			// Only a null list counts as missing. An empty list still gets a success byte and a
			// forms element with no children.
			if(formList!=null){
				out.writeByte(FormConstants.LOAD_SUCCESS);
				//把表页定义按照Xml的形式输出
				ByteArrayOutputStream bos=new ByteArrayOutputStream(); 
				// The document is built in a byte buffer first, so the encoded UTF-8 bytes can go
				// out in one write after the success marker.
				OutputStreamWriter writer=new OutputStreamWriter(bos,"utf-8");
				writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
				writer.write("<forms>\n");
				FormDefBrief form=null;
				for(int i=0;i<formList.size();i++){
					form=(FormDefBrief)formList.get(i);
					writer.write(contructs(form));
					writer.write("\n");
				}
				writer.write("</forms>");
				writer.flush();
				// Closing the writer flushes any pending encoded characters into bos, so the bytes
				// are taken from bos only after this call.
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
			logger.error("Error Message: " + e.getMessage());
			FormMsgWriter.writeMessage(out, FormConstants.ERROR, "Error Message: " + e.getMessage());
		}finally{
			out.close();
		}

	}
	/**
	 * Builds one form element with the children id, name, description, author, category,
	 * creationTime, modifyTime and version, in that fixed order. A null string becomes an empty
	 * element, and text values pass through ConvertionUtil.escape. Timestamps are appended through
	 * Timestamp.toString, in yyyy-mm-dd hh:mm:ss.f form, without escaping.
	 */
	private String contructs(FormDefBrief formDef){
		StringBuffer sb=new StringBuffer();
		sb.append("<form>");
		sb.append("<id>");
		String id=formDef.getID();
		if(id==null)
			id="";
		sb.append(ConvertionUtil.escape(id));
		sb.append("</id>");
		sb.append("<name>");
		String name=formDef.getName();
		if(name==null)
			name="";
		sb.append(ConvertionUtil.escape(name));
		sb.append("</name>");
		sb.append("<description>");
		String txt=formDef.getDescription();
		if(txt==null)
			txt="";
		sb.append(ConvertionUtil.escape(txt));
		sb.append("</description>");
		sb.append("<author>");
		txt=formDef.getAuthor();
		if(txt==null)
			txt="";
		sb.append(ConvertionUtil.escape(txt));
		sb.append("</author>");
		sb.append("<category>");
		txt=formDef.getCategory();
		if(txt==null)
			txt="";
		sb.append(ConvertionUtil.escape(txt));
		sb.append("</category>");
		sb.append("<creationTime>");
		Timestamp time=formDef.getCreationTime();
		// A null time leaves the element empty, giving <creationTime></creationTime>; the
		// modifyTime element below follows the same rule.
		if(time==null)
			sb.append("");
		else
			sb.append(formDef.getCreationTime());
		sb.append("</creationTime>");
		sb.append("<modifyTime>");
		time=formDef.getModifyTime();
		if(time==null)
			sb.append("");
		else
			sb.append(formDef.getModifyTime());
		sb.append("</modifyTime>");
		sb.append("<version>");
		txt=formDef.getVersion();
		if(txt==null)
			txt="";
		sb.append(ConvertionUtil.escape(txt));
		sb.append("</version>");
		sb.append("</form>");
		return sb.toString();
	}

}
