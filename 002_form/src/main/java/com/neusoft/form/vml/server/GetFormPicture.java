/*
 * Serves a stored form picture as the HTTP response body. It reads the src and formID request
 * parameters and asks the picture persistence manager of a request-built FormManagerFactory for
 * the matching FormPicture. It then copies that picture's data stream to the response output. A
 * missing picture or stream ends the request with only a debug log and an empty body, and any
 * exception is logged with its message instead of being thrown to the caller.
 */
package com.neusoft.form.vml.server;

import com.neusoft.form.api.FormPicture;
import com.neusoft.form.manage.server.DefaultFormCommand;
import com.neusoft.form.manage.server.FormManagerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GetFormPicture extends DefaultFormCommand {
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle = ResourceBundle
				.getBundle("com.neusoft.form.resource.ApplicationResources");
		
	public GetFormPicture() {
		
	}
	public void execute(HttpServletRequest request,
			HttpServletResponse response){
		try{
			// The content type is set before any bytes are written, so it applies even when the
			// method returns early with an empty body.
			response.setContentType("image/jpeg");
			String src = request.getParameter("src");
			String formID = request.getParameter("formID");
			// A blank or absent formID throws into the catch block below, so the client gets no
			// body and only an error log entry is made.
			if (formID == null || formID.equals("")){
				throw new Exception(bundle.getString("form.error.noform"));
			}
		    //实例化FormManagerFactory
			FormManagerFactory factory = FormManagerFactory.createManagerFactory(request);
			FormPicture picture = factory.
				getFormPicturePersistManager().loadPicture(
						src,formID);
			if (picture == null){
				logger.debug(src+bundle.getString("form.error.noimage"));
				return;
			}else{
				logger.debug(src+bundle.getString("form.debug.imageok"));
			}
			logger.debug(bundle.getString("form.debug.readimage"));
			// The picture data is cast to InputStream, so data of any other type raises a
			// ClassCastException that the catch block below logs.
			InputStream inputStream = (InputStream)picture.getData();
            if(inputStream == null){
                logger.debug(bundle.getString("form.debug.imageisnull"));
                return;
            }
			logger.debug(bundle.getString("form.debug.startwriteimage"));
			OutputStream out = response.getOutputStream();
            int len=0;
            // The copy runs in 16 KB chunks: read returns -1 at end of stream, and each pass
            // writes only the len bytes actually read.
            byte[] buffer = new byte[16 * 1024];
            while ( ( len = inputStream.read( buffer ) ) != -1 ){
                out.write( buffer, 0, len );
            }
			out.flush();
	        out.close();
            logger.info(bundle.getString("form.info.writeimageok"));
		}catch (Exception e){			
			logger.error(bundle.getString("form.error.wrongimage")
					+e.getMessage());
			e.printStackTrace();
		}

	}
}
