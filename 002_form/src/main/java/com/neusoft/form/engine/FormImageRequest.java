/*
 * Streams a stored form image back to the client. Both request parameters imageId and formId must
 * be present. The configured form reader restores the image as a stream, whose bytes are gathered
 * in memory and then written to the response in one call with content type image/gif. POST is
 * handled like GET. Failures while restoring or copying are only logged, so the client then
 * receives whatever was already written, possibly nothing.
 */
package com.neusoft.form.engine;

import com.neusoft.form.engine.persist.FormModelReader;
import com.neusoft.form.engine.persist.FormPersitentManager;
import com.neusoft.form.engine.util.Configuration;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This class was responsible for display stored images
 * 
 * 
 */
public class FormImageRequest extends HttpServlet {

	private static final long serialVersionUID = 3832617370274771763L;

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	/**
	 * Initialize the servlet, do nothing at this time.
	 */
	public void init() throws ServletException {
	}

	/**
	 * Writes the stored image of a form to the response.
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		String id = request.getParameter("imageId");

		String formID = request.getParameter("formId");

		// If either id is missing, the method returns before any content type is set, leaving an
		// empty response.
		if (id == null || formID == null) {
			return;
		}
		response.setContentType("image/gif");

		OutputStream out = response.getOutputStream();
		InputStream in = null;

		try {
			FormModelReader formReader = FormPersitentManager.getFormReader(Configuration.getInstance().getProperty(
					"formreader", "com.neusoft.form.engine.persist.DefaultFormModelReader"));
			in = formReader.restoreImage(id, formID);

			ByteArrayOutputStream imageData = new ByteArrayOutputStream();
			int len = 0;

			// The copy buffer holds 16380 + 4 = 16384 bytes per read.
			byte[] buffer = new byte[16380 + 4];
			// read returns -1 at end of stream, and only the len bytes actually read are copied,
			// so a short final read adds no stale buffer contents.
			while ((len = in.read(buffer)) != -1) {
				imageData.write(buffer, 0, len);
			}
			imageData.flush();

			buffer = imageData.toByteArray();
			if (buffer != null) {
				out.write(buffer);
			}
			response.flushBuffer();
			imageData.close();
			in.close();
		} catch (Exception e) {
			logger.error(bundle.getString("error.title"), e);
		} finally {
			// On the failure path this is the only close; on success the stream was already closed
			// above.
			if (in != null) {
				in.close();
			}
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doGet(request, response);
	}

}
