/*
 * Reports whether a stored form print exists for the form id given in request parameter fid,
 * writing a short UTF-8 text reply: 1 when the configured form reader contains it, -1 when it does
 * not, and the message of any Exception or Error thrown. GET requests are handled exactly like
 * POST.
 */
package com.neusoft.form.engine;

import com.neusoft.form.engine.persist.FormPersitentManager;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.rt.api.FormCommandAPI;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class FormExistsCommand implements FormCommandAPI {

	private static ResourceBundle	bundle	= ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	private static Logger			logger	= Logger.getLogger("UniEAP_Form");

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String formID = request.getParameter("fid");
		OutputStreamWriter out = new OutputStreamWriter(response.getOutputStream(), "utf-8");
		response.setContentType("text/xml");
		try {
			// A missing or empty fid is raised as an exception so that the localized no-form
			// message becomes the reply body through the catch below.
			if (formID == null || formID.equals("")) {
				throw new Exception(bundle.getString("error.noform"));
			}

			// The reader class name is read from the formreader setting, falling back to the
			// default reader class.
			String formReader = Configuration.getInstance().getProperty("formreader",
					"com.neusoft.form.engine.persist.DefaultFormModelReader");
			boolean contains = FormPersitentManager.getFormReader(formReader).containsFormPrint(formID);
			if (contains) {
				out.write("1");
			} else {
				out.write("-1");
			}
			out.flush();

		} catch (Exception e) {
			logger.error(bundle.getString("error.title"), e);
			// String.valueOf turns a null message into the text null, so the reply body is never
			// empty.
			out.write(String.valueOf(e.getMessage()));
			out.flush();
		} catch (Error e) {
			logger.error(bundle.getString("error.title"), e);
			out.write(String.valueOf(e.getMessage()));
			out.flush();
		}
	}

}
