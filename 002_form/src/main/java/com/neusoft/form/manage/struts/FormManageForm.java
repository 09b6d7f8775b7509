/*
 * Struts form bean carrying the "command" and "formId" values; reset restores command to "import"
 * and formId to an empty string before each population.
 */
package com.neusoft.form.manage.struts;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class FormManageForm extends ActionForm {

    private static final long serialVersionUID = 1L;

    private String command = "import";

    private String formId;

    public String getCommand() {
        return command;
    }

    public void setCommand(String cmd) {
        this.command = cmd;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    /**
     * Runs before Struts fills the bean, so values left from an earlier request do not carry over.
     */
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        command = "import";
        formId = "";
    }

}
