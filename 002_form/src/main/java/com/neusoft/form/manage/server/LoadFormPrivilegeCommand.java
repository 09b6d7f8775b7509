/*
 * Returns the stored content of one form privilege as UTF-8 text. It needs both the prvID and
 * formID request parameters, looks the privilege up through the privilege manager, reads its data
 * stream line by line, and writes the joined text to the response. A missing privilege or a null
 * data stream ends the request with an empty body. Database and I/O errors are logged and
 * rethrown, and the finally block closes the writer on every path out of the try block.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormPrivilege;
import com.neusoft.form.api.FormPrivilegePersistManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * <br>
 * <b>功能：</b>LoadFormPrivilegeCommand<br>
 * <br>
 */
public class LoadFormPrivilegeCommand extends DefaultFormCommand {
	private static Logger logger = Logger.getLogger("UniEAP_Form");

	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.resource.ApplicationResources");

	public void execute(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		super.execute(req, res);
		OutputStreamWriter out = new OutputStreamWriter(res.getOutputStream(),"utf-8");
		try {
			FormPrivilegePersistManager manager = getManagerFactory()
					.getFormPrivilegeManager();
			String prvID = req.getParameter("prvID");
			if (prvID == null || prvID.equals(""))
				// 如果没有指定权限ID
				throw new Exception(bundle.getString("form.error.noprivilege"));
			String formID = req.getParameter("formID");
			if (formID == null || formID.equals(""))
				// 如果没有指定表单ID
				throw new Exception(
				bundle.getString("form.error.noform"));
			
			// The lookup needs both IDs, so a privilege ID is matched only within the given form.
			FormPrivilege prv = manager.getPrivilegeByID(prvID, formID);
			if (prv == null) {
				logger.info(bundle.getString("form.error.prvnotexitst"));
				return;
			}
			InputStream in = (InputStream) prv.getData();
			if (in == null)
				return;
			// Lines are joined without separators because readLine strips line terminators, so a
			// body of "a", a newline and then "b" is written as "ab".
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,"utf-8"));
			// The buffer is reset here so that text from an earlier call on this instance is not
			// carried into this response.
			sb=new StringBuffer();
			String line = reader.readLine();
			while(line!=null){
				sb.append(line);
				line = reader.readLine();
			}
			logger.debug(sb.toString());
			out.write(sb.toString());
			out.flush();
			logger.info(bundle.getString("form.info.prvok"));
		} catch (FormDBException e) {
			logger.error("Error Message: " + e.getMessage());
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			logger.error("Error Message: " + e.getMessage());
			e.printStackTrace();
			throw e;
		} finally {
			if (out != null)
				out.close();
		}
	}
	/**
	 * Holds the privilege text that execute assembles. It is replaced at the start of each read.
	 */
	private StringBuffer sb;
}
