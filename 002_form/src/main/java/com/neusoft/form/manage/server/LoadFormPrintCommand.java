/*
 * Serves a stored print template to the client. It reads the formID request parameter, loads the
 * matching print definition through the persist manager from the inherited manager factory, and
 * streams its data back over an ObjectOutputStream opened on the response. A found template is
 * sent as a success marker followed by its raw bytes, and an absent one gets a not-found message
 * from FormMsgWriter instead. Database errors are reported to the client and end there, while I/O
 * errors are reported and then rethrown.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormPrintDef;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * <br>
 * <b>功能：</b>LoadFormPrintCommand<br>
 * <br>
 */
public class LoadFormPrintCommand extends DefaultFormCommand {
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.neusoft.form.resource.ApplicationResources");

	public void execute(HttpServletRequest req, HttpServletResponse res)
			throws Exception {
		super.execute(req, res);
		ObjectOutputStream out = new ObjectOutputStream(res.getOutputStream());
		try {
			String formID = req.getParameter("formID");
			// An absent or empty formID throws a plain Exception, which neither catch clause
			// handles, so it leaves this method with no message written to the client.
			if (formID == null || formID.equals(""))
				// 如果没有指定打印模板ID
				throw new Exception(bundle.getString("form.error.noform"));
			FormPrintDef printDef = getManagerFactory()
					.getFormPersistManager().loadFormPrintByID(formID);
			if (printDef == null) {
				FormMsgWriter.writeMessage(out, FormConstants.OBJECT_NOT_FOUND,
						bundle.getString("form.error.noobject"));
				logger.error(bundle.getString("form.error.noobject"));
				out.close();
				return;
			}
			InputStream in= (InputStream) printDef.getData();
			// A null data stream is turned into an IOException so that it reaches the catch that
			// reports it and then rethrows it.
			if(in==null)
				throw new IOException(bundle.getString("form.error.dataerror"));
			//返回正常时的标志
			out.write(FormConstants.LOAD_SUCCESS);
			byte[] buf=new byte[256]; 
            int cnt=in.read(buf);
			// Copies in chunks of up to 256 bytes and stops when read returns 0 or -1 at the end
			// of the stream.
			while(cnt>0){
				out.write( buf, 0,cnt); 
               cnt=in.read(buf);
			}
			out.flush();
			out.close();
		} catch (FormDBException e) {
			//打印错误信息
			logger.error("Error Message: " + e.getMessage());
			FormMsgWriter.writeMessage(out, FormConstants.ERROR, "Error Message: " + e.getMessage());
		} catch (IOException e) {
			logger.error("Error Message: " + e.getMessage());
			FormMsgWriter.writeMessage(out, FormConstants.ERROR, "Error Message: " + e.getMessage());
			throw e;
		}

	}

}
