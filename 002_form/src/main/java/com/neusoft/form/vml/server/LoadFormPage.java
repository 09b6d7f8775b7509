/*
 * Renders a stored form definition as HTML. It loads the FormDef for the formID parameter through
 * the form persistence manager and reads its data as UTF-8 XML. It runs that XML through the XSL
 * stylesheet named by ICONS.xslfile on the classpath, using a Xalan transformer. The stylesheet
 * receives a servletPicPath parameter, the context path plus /getformpicture, so the page can
 * point its images at the picture-serving command. A missing form or any failure produces an
 * error-message element in place of the page.
 */
package com.neusoft.form.vml.server;

import com.neusoft.form.api.FormDef;
import com.neusoft.form.manage.server.DefaultFormCommand;
import com.neusoft.form.manage.server.FormManagerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.apache.xalan.processor.TransformerFactoryImpl;

public class LoadFormPage extends DefaultFormCommand {

	private static final long serialVersionUID = 1L;

	/**
	 * Holds the stylesheet source from the latest call; it is rebuilt on every execute, so nothing
	 * is cached between requests.
	 */
	private StreamSource xsl;

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle = ResourceBundle
				.getBundle("com.neusoft.form.resource.ApplicationResources");
		
	public LoadFormPage() {
		
	}
	public void execute(HttpServletRequest request,
			HttpServletResponse response) throws IOException{
		logger.info(bundle.getString("form.info.readformstart"));
		// The charset in the content type matches the UTF-8 writer opened on the next line.
		response.setContentType("text/html;charset=utf-8");
	    OutputStreamWriter out = new OutputStreamWriter(response.getOutputStream(),"utf-8");
		String formID = request.getParameter("formID");
		InputStream inputStream = null;
		try{
			if (formID == null || formID.equals("")){
				throw new Exception(bundle.getString("form.error.noform"));
			}
			//实例化FormManagerFactory
			FormManagerFactory factory = FormManagerFactory.createManagerFactory(request);
			//到数据库里去load表单
			FormDef formdef = factory.
						getFormPersistManager().loadFormByID(formID);
			//判断表单是否存在
			if (formdef == null){
				// An unknown form gets a message and an early return, and the finally block still
				// closes the writer.
				logger.debug(bundle.getString("form.debug.formnotexist")+formID);
				out.write("<error-message>" + bundle.getString("form.debug.formnotexist") + "</error-message>");
				out.flush();
				return;
			}
			// The form data is taken as an InputStream of UTF-8 encoded XML.
			inputStream = (InputStream)formdef.getData();
			InputStreamReader inputStreamReader = null;
			inputStreamReader = new InputStreamReader(
				inputStream,"utf-8");
			
			StreamSource xml = new StreamSource(inputStreamReader);
			StringWriter writer = new StringWriter();
			// The stylesheet is looked up through the class loader on every request, and a null
			// URL means it is not on the classpath.
			URL url = this.getClass().getClassLoader().getResource(ICONS.xslfile);
			
			if (url == null) {
				throw new Exception(bundle.getString("form.error.filenofound")
						+ ICONS.xslfile);
			}
			InputStream xslStream = url.openStream();
			if(xslStream == null){
					throw new Exception(bundle
							.getString("form.errror.transmodelnotfound")
							+ url.getPath());
			}
			xsl = new StreamSource(xslStream);
			TransformerFactory tf = new TransformerFactoryImpl();
			logger.info(bundle.getString("form.info.starttrans"));
			Transformer transfomer = tf.newTransformer(xsl);
			// For example, a context path of /app gives the parameter /app/getformpicture.
			String servletPath = 
				request.getContextPath()+ "/getformpicture"; 					  
			
			transfomer.setParameter("servletPicPath",servletPath);
			// The result is gathered in a StringWriter first, so a failure during transformation
			// sends only the error message and never a half-written page.
			transfomer.transform(xml,new StreamResult(writer));
			logger.info(bundle.getString("form.info.transover"));
		    out.write(writer.toString());
			out.flush();
			logger.info(bundle.getString("form.info.formoutputok"));
		}catch(Exception e){
			e.printStackTrace();
		    out.write("<error-message>" + e.getMessage() + "</error-message>");
			logger.error(e.getMessage());
			out.flush();
		}finally{
	        if(out != null){
	            out.close();
	        }
		}
	}
}
