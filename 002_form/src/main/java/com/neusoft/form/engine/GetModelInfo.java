/*
 * Answers a form command by reporting either one page's bounds or the page count of a form model,
 * chosen by the request parameters fid, modelof and subcmd. When modelof is "form", the model must
 * already sit in FormModelPool. Otherwise a print model is taken from FormPrintModelPool, and it
 * is reloaded through FormUtil and put back in the pool when it is absent, when it carries a
 * different id attribute, or when FormPrintListener.validate rejects its modifyTime. The result
 * goes out as plain text through FormOutput. Any Exception or Error is logged, and its message is
 * written in place of the result. POST is handled by the same code as GET.
 */
package com.neusoft.form.engine;

import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.model.FormPage;
import com.neusoft.form.engine.util.FormModelPool;
import com.neusoft.form.engine.util.FormPrintModelPool;
import com.neusoft.form.rt.api.FormCommandAPI;

import java.awt.Rectangle;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Title: 单表单建模引擎
 * Description: 单表单建模引擎
 */
public class GetModelInfo implements FormCommandAPI {
	private static Logger logger = Logger.getLogger("UniEAP_Form");
	private static ResourceBundle bundle =
		ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");
    /**
     * GET请求处理
     *
     * @param request Servlet请求对象
     * @param response Servlet响应对象
     * @throws ServletException 异常
     * @throws IOException 异常
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
        String formID = request.getParameter("fid");
        // FormOutput wraps the response stream together with the session, and both the normal
        // result and error messages are written through it.
        FormOutput out = new FormOutput(response.getOutputStream(), request.getSession());
        response.setContentType("text/xml");
        try {
			// A missing or empty fid is rejected before any pool lookup, and the bundle's
			// error.noform text becomes the response.
			if (formID == null || formID.equals(""))
				throw new Exception(bundle.getString("error.noform"));
			FormModel formModel = null;
			String modelof = request.getParameter("modelof");
			// Any modelof value other than "form" (compared case-insensitively) selects the
			// print-model branch.
			if(modelof.equalsIgnoreCase("form")){
				// Design models are only read from the pool here, and a miss is reported as an
				// error rather than loaded.
				formModel = (FormModel)FormModelPool.getInstance().getObject(formID);
				if (formModel==null)
					throw new Exception(bundle.getString("error.formmodelnotexist"));
			}else{
				// print model: reload when missing, cached under another id, or outdated
				formModel = (FormModel)FormPrintModelPool.getInstance().getObject(formID);
				if (formModel == null) {
					// A null result from FormUtil is not pooled, so a later request tries the load
					// again.
					formModel = FormUtil.getFormPrintModel(formID);
	        		if(formModel != null){
	        			FormPrintModelPool.getInstance().putObject(formID,formModel);
	        		}
	        	} else {
	        		// The pooled entry's own id attribute is compared with fid case-insensitively,
	        		// and a mismatch forces a fresh load that replaces the entry.
	        		String formPrintID = (String)formModel.getAttribute("id");
	        		if (!formID.equalsIgnoreCase(formPrintID)) {
	        			formModel = FormUtil.getFormPrintModel(formID);
		        		if(formModel != null){
		        			FormPrintModelPool.getInstance().putObject(formID,formModel);
		        		}
	        		} else {
		        		String oldModifyTime = (String)formModel.getAttribute("modifyTime");
		        		// When validate returns false for the stored modifyTime, the cached print
		        		// model is treated as outdated, then reloaded and re-pooled.
		        		if (!FormPrintListener.validate(oldModifyTime,formID)) {
		        			formModel = FormUtil.getFormPrintModel(formID);
		            		if(formModel != null){
		            			FormPrintModelPool.getInstance().putObject(formID,formModel);
		            		}
		        		}
	        		}
	        	}
			}
			// Only getpagesize and getpagecount produce output, and any other subcmd just flushes
			// an empty body.
			String subCmd = request.getParameter("subcmd");
			if("getpagesize".equalsIgnoreCase(subCmd)){
				// A missing or non-numeric pageIndex makes parseInt throw NumberFormatException,
				// which the catch below turns into the response text.
				int pageIndex = Integer.parseInt(request.getParameter("pageIndex"));
	            FormPage formPage = formModel.getPage(pageIndex);
	
	            Rectangle bounds = formPage.getBounds();
	            // Negative origins are clamped to zero while width and height are kept, so bounds
	            // (-5, 10, 600, 800) are sent as "0,10,600,800".
	            if (bounds.x < 0)
	            	bounds.x = 0;
	            if (bounds.y < 0)
	            	bounds.y = 0;
				out.writeString(bounds.x + "," + bounds.y + "," + bounds.width + "," + bounds.height);
			}else if("getpagecount".equalsIgnoreCase(subCmd)){
				out.writeString(formModel.getPageCount() + "");
			}
			out.flush();
		} catch (Exception e) {
			logger.error(bundle.getString("error.title"), e);
			// String.valueOf writes "null" when the exception has no message.
			out.writeString(String.valueOf(e.getMessage()));
			out.flush();
		} catch (Error e) {
			logger.error(bundle.getString("error.title"), e);
			out.writeString(String.valueOf(e.getMessage()));
			out.flush();
        }
    }

    /**
     * POST请求处理
     *
     * @param request Servlet请求对象
     * @param response Servlet响应对象
     * @throws ServletException 异常
     * @throws IOException 异常
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException, IOException {
    	this.doGet(request, response);
    }
}
