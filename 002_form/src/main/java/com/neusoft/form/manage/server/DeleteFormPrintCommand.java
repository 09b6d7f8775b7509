/*
 * Deletes the stored compiled result of the form named by the "formID" parameter, using
 * containPrint and deleteFormPrint on the shared persist manager. It replies like the form delete
 * command: a DELETE_SUCCESS byte, an OBJECT_NOT_FOUND message, or an ERROR message on
 * FormDBException. A missing or empty id escapes execute as a plain Exception.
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
 * 表单模块：根据fid删除对应的编译结果
 * 
 */
public class DeleteFormPrintCommand extends DefaultFormCommand {

    private static Logger logger = Logger.getLogger("UniEAP_Form");

    private static ResourceBundle bundle = ResourceBundle
            .getBundle("com.neusoft.form.resource.ApplicationResources");

    public void execute(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        super.execute(request, response);
        // The ObjectOutputStream writes its stream header here, before the id is even checked.
        ObjectOutputStream out = new ObjectOutputStream(response
                .getOutputStream());
        try {
            FormPersistManager manager = getManagerFactory()
                    .getFormPersistManager();
            String formID = request.getParameter("formID"); //$NON-NLS-1$

            if ((formID == null) || formID.equals("")) {//$NON-NLS-1$
                throw new Exception(bundle.getString("form.error.noform"));
            }

            // The existence check tests the compiled result, not the form itself, so a form
            // without a compiled result gets OBJECT_NOT_FOUND.
            if (!manager.containPrint(formID)) {
                FormMsgWriter.writeMessage(out, FormConstants.OBJECT_NOT_FOUND, bundle
                        .getString("form.error.noobject")); //$NON-NLS-1$
                logger.info(bundle.getString("form.error.noobject")); //$NON-NLS-1$
                out.close();
                return;
            }
            manager.deleteFormPrint(formID);

            out.writeByte(FormConstants.DELETE_SUCCESS);
            out.flush();
            out.close();
        } catch (FormDBException e) {
            // Only FormDBException gets a reply; this branch logs the message without a stack
            // trace.
            FormMsgWriter.writeMessage(out, FormConstants.ERROR,
                    "Error Message: " + e.getMessage()); //$NON-NLS-1$
            logger.error("Error Message: " + e.getMessage()); //$NON-NLS-1$
        }

    }
}
