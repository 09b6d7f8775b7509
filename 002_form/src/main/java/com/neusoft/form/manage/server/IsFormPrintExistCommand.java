/*
 * Reports whether the compiled result of the form named by "formID" is stored: after a
 * LOAD_SUCCESS byte it writes 1 for present and 0 for absent, through an ObjectOutputStream. A
 * FormDBException is answered with an ERROR message. A missing or empty id raises a plain
 * Exception out of execute.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.ObjectOutputStream;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 表单模块：判断是否存在表单的编译结果
 * 
 */
public class IsFormPrintExistCommand extends DefaultFormCommand {

    private static Logger logger = Logger.getLogger("UniEAP_Form");

    private static ResourceBundle bundle = ResourceBundle
            .getBundle("com.neusoft.form.resource.ApplicationResources");

    public void execute(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        super.execute(request, response);
        ObjectOutputStream out = new ObjectOutputStream(response
                .getOutputStream());
        try {
            FormPersistManager manager = getManagerFactory()
                    .getFormPersistManager();
            String formID = request.getParameter("formID"); //$NON-NLS-1$
            if ((formID == null) || formID.equals("")) {//$NON-NLS-1$
                throw new Exception(bundle.getString("form.error.noform"));
            }
            // This tests only the compiled result, so a form that exists but has never been
            // compiled gives 0.
            boolean contains = manager.containPrint(formID);

            // The status byte precedes the flag, so success always sends two bytes after the
            // stream header.
            out.writeByte(FormConstants.LOAD_SUCCESS);
            if (contains) {
                out.writeByte(1);
            } else {
                out.writeByte(0);
            }

            out.flush();
            out.close();
        } catch (FormDBException e) {
            logger.error("Error Message: " + e.getMessage()); //$NON-NLS-1$
            FormMsgWriter.writeMessage(out, FormConstants.ERROR,
                    "Error Message: " + e.getMessage()); //$NON-NLS-1$
        }
    }
}
