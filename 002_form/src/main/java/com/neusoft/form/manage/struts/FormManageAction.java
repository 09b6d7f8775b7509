/*
 * Handles a form management request chosen by the "command" parameter: "uploadform" only forwards
 * to the upload page, while "remove" deletes the form named by "formId" through the persistence
 * manager of a factory built from the request. Errors collect in a shared ActionErrors field that
 * removeForm also writes to, so execute must create the factory and the error list before calling
 * it. Any collected error sends the user back to the mapping's input page. On success the session
 * attribute "allForms" is removed and the command picks the forward. Exceptions, including a
 * missing command, are logged and end at "haveResult".
 */
package com.neusoft.form.manage.struts;

import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.manage.server.FormManagerFactory;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FormManageAction extends Action {
    /**
     * The factory and the error list are instance fields, not locals: they are reset on every call
     * and read by removeForm. Struts shares one action instance across requests, and execute is
     * synchronized so concurrent requests do not interleave their use of these fields.
     */
    private FormManagerFactory factory;
    private ActionErrors errors;
    private static Logger logger = Logger.getLogger("UniEAP_Form");
    private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.resource.ApplicationResources");

    public synchronized ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        errors = new ActionErrors();

        try {
            HttpSession session = request.getSession();
            factory = FormManagerFactory.createManagerFactory(request);
            // A null factory only records an error and control continues; the error list then
            // makes the request return to the input page below.
            if (factory == null) {
                errors.add("org.apache.struts.action.GLOBAL_ERROR",
                        new ActionError(bundle
                                .getString("form.error.dbconnfail")));
                logger.error(bundle.getString("form.error.dbconnfail"));
            }

            String cmd = request.getParameter("command");
            // A missing or empty command throws, and the catch below logs it before forwarding to
            // "haveResult" without saving any errors.
            if (cmd == null || cmd.equals("")) {
                throw new Exception(bundle.getString("form.error.invalidparam"));
            } else {
                if (cmd.equals("uploadform")) {
                    // nothing to do here, only forwarded below
                } else if (cmd.equals("remove")) {
                    removeForm(request, response);
                } else {
                    errors
                            .add(
                                    "org.apache.struts.action.GLOBAL_ERROR",
                                    new ActionError(
                                            bundle
                                                    .getString("form.error.wrongparam")
                                                    + cmd));
                    logger.error(bundle.getString("form.error.wrongparam") + cmd);
                }
            }

            // Errors from the factory check, an unknown command or removeForm are saved for the
            // input page to display, and no forward by command happens.
            if (!errors.isEmpty()) {
                saveErrors(request, errors);
                return mapping.getInputForward();
            }
            session.removeAttribute("allForms");
            if (cmd.equals("uploadform")) {
                return mapping.findForward("formUpload");
            } else if (cmd.equals("remove")) {
                return mapping.findForward("haveResult");
            }

        } catch (Exception e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        }
        return mapping.findForward("haveResult");
    }

    private void removeForm(HttpServletRequest request,
            HttpServletResponse response) {
        try {
            FormPersistManager manager = factory.getFormPersistManager();
            String formID = request.getParameter("formId");
            // An unknown id records a "no object" error, yet the delete call still follows; any
            // exception it throws becomes another error in the catch.
            if (!manager.contains(formID)) {
                errors.add("org.apache.struts.action.GLOBAL_ERROR",
                        new ActionError(bundle
                                .getString("form.error.noobject")));
                logger.error(bundle.getString("form.error.noobject"));
            }
            manager.deleteForm(formID);
        } catch (Exception ex) {
            // Exceptions stay inside this method and become global errors, so execute learns of
            // them only through the errors list.
            errors.add("org.apache.struts.action.GLOBAL_ERROR",
                    new ActionError(ex.getMessage()));
            logger.error(ex.getMessage());
            ex.printStackTrace();
        }

    }

}
