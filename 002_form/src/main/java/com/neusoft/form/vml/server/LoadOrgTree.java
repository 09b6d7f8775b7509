/*
 * Loads the organization's roles and persons, turns them into an XML tree and sends the persons to
 * the client page by page. The first call on an instance, or any call with a non-blank reload
 * parameter, asks the org service through loadOrg. It transforms the reply with the ICONS.orgxsl
 * stylesheet and parses the result with dom4j into the static doc field, which LoadFormActors also
 * reads. Every call then takes the /org/roles node and up to 50 span elements from /org/persons,
 * starting at the index parameter, and writes them as one string joined by "||".
 */
package com.neusoft.form.vml.server;

import com.neusoft.form.manage.org.FormOrgManager;
import com.neusoft.form.manage.server.DefaultFormCommand;
import com.neusoft.form.manage.util.FormConfiguration;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class LoadOrgTree extends DefaultFormCommand {

	private static final long serialVersionUID = 1L;


	/**
	 * Holds the transformed organization XML text from the most recent load and is replaced on
	 * each reload.
	 */
	private StringBuffer outString;



	/**
	 * This per-instance flag is set before the load is tried, so a failed load is not retried on
	 * its own. A later call needs reload to try again, and until then it fails at the doc check if
	 * no load has ever succeeded.
	 */
	private boolean orgLoaded = false;
	
	
	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle = ResourceBundle
				.getBundle("com.neusoft.form.resource.ApplicationResources");
	/**
	 * Shared by every instance and by LoadFormActors, this stays null until a load has parsed
	 * without error.
	 */
	public static Document doc = null;
	
	/**
	 * Exclusive end of the current page; it is kept as a field but worked out afresh on each call.
	 */
	private int endIndex = 0;

	public LoadOrgTree() {
	}
 	
	public void execute(HttpServletRequest request,
			HttpServletResponse response) throws Exception{
		OutputStreamWriter out = null;
		try{
			response.setContentType("text/xml;charset=utf-8");
			out = new OutputStreamWriter(
					response.getOutputStream(),"utf-8");
            String indexStr = request.getParameter("index");
            int index = 0;
            if(indexStr != null && !indexStr.trim().equals("")){
            	// A non-numeric index throws NumberFormatException, which ends in the
            	// error-message reply.
            	index = Integer.parseInt(indexStr);
            }
			String path = request.getSession().getServletContext().getRealPath("/");
			if(!path.endsWith("/") && !path.endsWith("\\")){
				path += "/";
			}
			String reload = request.getParameter("reload");
			logger.info(bundle.getString("form.info.startreadorg")+"......");
			// Reload counts only when it holds non-whitespace text, so reload=" " does not force a
			// load.
			if((!orgLoaded) || (reload != null && !reload.equals("")&& reload.trim().length() > 0)){	
				orgLoaded=true;
				String orgXml = (String)loadOrg();
				System.out.println("==================================================");
				System.out.println(orgXml);
				System.out.println("==================================================");
				if(orgXml == null || orgXml.equals("")){
					throw new Exception(bundle.getString("form.error.readorgfail"));
				}
				logger.info(bundle.getString("form.info.readorgok"));
				// The reply is encoded and decoded with the same GBK charset, so the reader sees
				// the same characters as the string.
				ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(orgXml.getBytes("GBK"));
				InputStreamReader inputStreamReader = null;
				inputStreamReader = new InputStreamReader(arrayInputStream,"GBK");
				outString = new StringBuffer();
				StreamSource xml = new StreamSource(inputStreamReader);
	
				URL url = this.getClass().getClassLoader().getResource(
						ICONS.orgxsl);
				if (url == null) {
					throw new Exception(
							bundle.getString("form.error.filenofound")
									+ ICONS.orgxsl);
				}
				InputStream xslStream = url.openStream();
				StreamSource xsl = new StreamSource(xslStream);
				TransformerFactory factory = new TransformerFactoryImpl();
				Transformer trasformer = factory.newTransformer(xsl);
				StringWriter writer = new StringWriter();

				trasformer.transform(xml, new StreamResult(writer));
				outString.append(writer.toString());
				System.out.println("==================================================");
				System.out.println(outString.toString());
				System.out.println("==================================================");
				logger.debug(bundle.getString("form.debug.orgtransok"));
				SAXReader saxReader = new SAXReader();
				// The transformed text is turned back into UTF-8 bytes and read through a UTF-8
				// reader, which SAXReader parses into doc.
				ByteArrayInputStream treeInputStream = new ByteArrayInputStream(outString.toString().getBytes("utf-8"));
				InputStreamReader treeReader = new InputStreamReader(treeInputStream,"utf-8");
				doc = saxReader.read(treeReader);
				logger.debug(bundle.getString("form.debug.catchorg"));
				logger.info(bundle.getString("form.info.loadorgok"));
			}
			
			if(doc == null){
				throw new Exception(bundle.getString("form.error.readorgfail"));
			}
			
	        StringBuffer sb = new StringBuffer();
            StringBuffer rolesb = new StringBuffer();
			// The roles node is sent whole with every page, whatever the index.
			Node rolesNode = doc.selectSingleNode("/org/roles");
			List personNodes = doc.selectNodes("/org/persons/span");
			rolesb.append(rolesNode.asXML());
            int count = 0;
            Node node = null;
            // at most 50 persons per page, starting at index
            if(personNodes.size()<(index+50)){
            	// Example: with 120 persons, index 100 gives endIndex 120 and a page of 20, while
            	// index 0 gives endIndex 50. An index past the list size gives an empty page,
            	// because the loop never runs.
            	endIndex = personNodes.size();
            }else{
            	endIndex = (index+50);
            }
            sb.append("<persons>");
			for(int i = index; i < endIndex ; i++){
				node = (Node)personNodes.get(i);
				if(node != null){
					count++;
					sb.append(node.asXML());
				}
			}
			sb.append("</persons>");
			// The reply has five parts joined by "||": the roles XML, the persons page, the number
			// of persons on the page, the total number of persons, and the persons page again.
			out.write(rolesb.toString() + "||" + sb.toString() + "||" + count + "||" + personNodes.size() + "||" + sb.toString());
			out.flush();
            logger.info(bundle.getString("form.info.loadorgok"));
		}catch (Exception e){	
			out.write("<error-message>" + escapeXml(e.getMessage()) + "</error-message>");
			out.flush();	
            logger.error(e);
		}finally{
			if(out != null){
				out.close();
			}
		}
	}

	/**
	 * Performs the same entity replacement as the copy in LoadOrgActors, and a null value becomes
	 * the text "null".
	 */
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * 具体的加载组织机构
	 */
	public Object loadOrg(){
		// The request asks for all roles and all persons in one GB2312-declared org document, sent
		// as the param property.
		StringBuffer bufrole = new StringBuffer();
		bufrole.append("<?xml version=\"1.0\" encoding=\"GB2312\" ?>");
		bufrole.append("<org>");		
        bufrole.append("<data type=\"role\" operation=\"query\" method=\"queryAllRoles\"/>");
        bufrole.append("<data type=\"person\" operation=\"query\" method=\"queryAllPsns\"/>");
		bufrole.append("</org>");
        Object orgResponse = null;
		try{
			logger.debug("压缩的读取组织机构的请求");
			logger.debug("发送请求");
            Properties props = new Properties();
            props.setProperty("type","org");
            props.setProperty("command", "");
            props.setProperty("param", bufrole.toString());
            // The class named by the formmanagerorg setting is used unless that setting is blank
            // or indexOf finds DefaultFormManagerOrg after its first character. In those cases the
            // default class name is put in its place.
            String formorg = FormConfiguration.getProperty("formmanagerorg");
            props.setProperty("url", Util.getOrgServerURL());
            if(formorg == null || formorg.equals("") ||formorg.indexOf("DefaultFormManagerOrg")>0 ){
            	//加载默认工具包中的服务代理
                formorg ="com.neusoft.form.manage.org.DefaultFormManagerOrg";
            }
            orgResponse = FormOrgManager.newFormOrg(formorg)
                    .requestOrg(props);
			// A null reply throws inside the try, so the caller gets null after a logged error
			// rather than an exception.
			if(orgResponse == null){
				throw new Exception(bundle.getString("form.error.readorgfail"));
			}
		
		}catch (Exception ex){
			ex.printStackTrace();
			logger.error(ex);
		}
		return orgResponse;
	}



}
