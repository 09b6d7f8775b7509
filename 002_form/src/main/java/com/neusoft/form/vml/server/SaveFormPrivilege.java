/*
 * Reads a privilege record sent as XML text in the request body, pulls each field out by searching
 * for its start and end tags, fills in a blank creation time and always replaces the modify time
 * with the current time. It then re-encodes the edited text as a UTF-8 byte stream, builds a
 * FormPrivilege from the fields and that stream, and stores it through the privilege manager
 * created for the request. The reply is "OK" on success, or an escaped error-message element for
 * any Exception or Error. The fields are per-instance state that setAttribute fills and execute
 * then reads, so setAttribute must run before the timestamp handling.
 */
package com.neusoft.form.vml.server;

import com.neusoft.form.api.FormPrivilege;
import com.neusoft.form.api.FormPrivilegeFactory;
import com.neusoft.form.manage.server.DefaultFormCommand;
import com.neusoft.form.manage.server.FormManagerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 *表单权限控制VML
 */
public class SaveFormPrivilege extends DefaultFormCommand {
	
	private static final long serialVersionUID = 1L;
	private String author="";
	private String description="";
	private String collection="";
	private String privilegeID="";
    private String formID="";
    private String creationtime="";
    private String modifytime="";
    
    //增加日志
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.resource.ApplicationResources");
	

	public void execute(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
        PrintWriter out = null;
        try{
        	out = response.getWriter();
        	 request.setCharacterEncoding("utf-8");
        	 
             SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
             
             
        	 BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(),"utf-8"));
             StringBuffer sb = new StringBuffer();
              // readLine drops line terminators, so the lines are joined with no separator and the
              // stored text has no line breaks.
              for (String line = reader.readLine() ; line != null ; line = reader.readLine()) {
                  sb.append(line);
              }
              // This has to run first, because the blank check on creationtime below reads the
              // value parsed here.
              setAttribute(sb.toString());
              
              String startTag="<creationTime>";
       	      String endTag="</creationTime>";
              if(creationtime.trim().length()==0){
            	     // 创建时间为空时填入当前时间
            	     sb.insert(sb.indexOf(endTag),df.format(new Date(System.currentTimeMillis())));
            	     creationtime = df.format(new Date(System.currentTimeMillis()));
              }

       	      //修改记录时，用当前时间替换修改时间
       	      startTag="<modifyTime>";
       	      endTag="</modifyTime>";
       	      // Deletes everything between the last modifyTime start tag and the first end tag,
       	      // which empties the old value so the new time can be inserted in its place; this
       	      // assumes there is a single modifyTime element.
       	      sb.delete(sb.lastIndexOf(startTag) + startTag.length(), sb.indexOf(endTag));
       	      modifytime = df.format(new Date(System.currentTimeMillis()));
       	      
       	      sb.insert(sb.indexOf(endTag),modifytime);
        	  //Create a InputStream
        	  ByteArrayOutputStream bytes=new ByteArrayOutputStream();
    	      OutputStreamWriter writer= new OutputStreamWriter(bytes,"utf-8");    	      
    	      writer.write(sb.toString());
    	      writer.flush();
    	      // The stream carries the whole edited document, including both timestamps, as the
    	      // privilege's policy content.
    	      ByteArrayInputStream bis = new ByteArrayInputStream(bytes.toByteArray());
    	      
    	      // A creationTime sent by the client that does not match the yyyy-MM-dd HH:mm:ss
    	      // pattern raises a ParseException, which ends in the error reply.
    	      Date date = df.parse(creationtime);
    	      Timestamp creationTime = new Timestamp(date.getTime());   	    
    	      date = df.parse(modifytime);
    	      Timestamp modiftTime = new Timestamp(date.getTime());

    	      // Only the two identifiers are trimmed; description and author are passed exactly as
    	      // they appeared between their tags.
    	      FormPrivilege fmprivilege = FormPrivilegeFactory.createFormPrivilege(privilegeID.trim(), formID.trim(), description,
    	          author, creationTime, modiftTime, bis);
    	      FormManagerFactory factory = FormManagerFactory.createManagerFactory(request);
    	      factory.getFormPrivilegeManager().storePrivilegePolicies(fmprivilege);
    	      logger.info(bundle.getString("form.info.privilegesaveok"));
    	      out.write("OK");
              out.flush();
          }catch (Exception e) {
        	  logger.error(e.getMessage());
        	  out.write("<error-message>" + escapeXml(e.getMessage()) + "</error-message>");
              out.flush();
          }
          catch(Error e){
        	  logger.error(e.getMessage());
        	out.write("<error-message>" + escapeXml(e.getMessage()) + "</error-message>");
            out.flush();
          }
          finally {
            if (out!=null)
              out.close();
          }
		
	}
	
	/**
	 * Replaces the five XML-special characters with entities, so "a<b" becomes "a&lt;b". A null
	 * message returns null, and string concatenation then writes it as the text "null".
	 */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer buf = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Each value is the substring from just after the last occurrence of its start tag to the
	 * first occurrence of its end tag, so "<formID>F1</formID>" gives "F1" with surrounding
	 * whitespace kept. A missing tag makes indexOf return -1, which throws
	 * StringIndexOutOfBoundsException, and execute turns that into the error reply.
	 */
	private void setAttribute(String privilege){

		String startTag="<privilegeID>";
        String endTag="</privilegeID>";
    	privilegeID=privilege.substring(privilege.lastIndexOf(startTag)
            +startTag.length(), privilege.indexOf(endTag));
    	startTag="<formID>";
        endTag="</formID>";
    	formID=privilege.substring(privilege.lastIndexOf(startTag)
            +startTag.length(), privilege.indexOf(endTag));
    	
    	startTag="<description>";
        endTag="</description>";
    	description=privilege.substring(privilege.lastIndexOf(startTag)
            +startTag.length(), privilege.indexOf(endTag));
    	
    	startTag="<author>";
        endTag="</author>";
    	author=privilege.substring(privilege.lastIndexOf(startTag)
            +startTag.length(), privilege.indexOf(endTag));
    	
    	startTag="<creationTime>";
        endTag="</creationTime>";
    	creationtime=privilege.substring(privilege.lastIndexOf(startTag)
            +startTag.length(), privilege.indexOf(endTag));
    	
    	
    	startTag="<modifyTime>";
        endTag="</modifyTime>";
    	modifytime=privilege.substring(privilege.lastIndexOf(startTag)
            +startTag.length(), privilege.indexOf(endTag));
		
    	startTag="<collection>";
        endTag="</collection>";
    	collection=privilege.substring(privilege.lastIndexOf(startTag)
            +startTag.length(), privilege.indexOf(endTag));

	}

}
