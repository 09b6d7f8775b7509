/*
 * Serves the print view of a form over HTTP, using the form id in the fid request parameter. The
 * print model is taken from FormPrintModelPool, and it is reloaded through FormUtil and put back
 * in the pool when it is absent, when its id differs from the requested one, or when validate
 * reports a changed modification time. Each request then works on the result of IOUtil.deepCopy:
 * it marks it as a print model, loads workflow variables, fills in request data, runs data
 * binding, and writes the form to the response. doPost behaves like doGet.
 */
package com.neusoft.form.engine;

import com.neusoft.form.engine.databind.DataBind;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.persist.FormPersitentManager;
import com.neusoft.form.engine.util.AppManager;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.FormPrintModelPool;
import com.neusoft.form.engine.util.IOUtil;
import com.neusoft.form.rt.api.FormCommandAPI;
import com.neusoft.form.rt.api.VariableHandler;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 表单打印监听类
 *
 */
public class FormPrintListener implements FormCommandAPI {


    private static final long serialVersionUID = 3256442495322961457L;

    private static Logger logger = Logger.getLogger("UniEAP_Form");

    private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

    public FormPrintListener() {
        super();
    }


    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        long totaltime = System.currentTimeMillis();
        // The request encoding is switched to UTF-8 for reading parameters, and the finally block
        // restores the previous one when it was non-empty.
        response.setContentType("text/html; charset=utf-8");
        String oldEncoding = request.getCharacterEncoding();
        request.setCharacterEncoding("utf-8");
        FormRequestWrapper requestWrapper = new FormSimpleRequest(request);
        FormOutput output = new FormOutput(response.getOutputStream(), request.getSession());

        String formID = request.getParameter("fid");
        // A missing or empty fid writes an error message and returns without touching the pool.
        if (formID == null || formID.equals("")) {
            output.writeString(bundle.getString("error.noform"));
            output.flush();
            return;
        }

        try {
            // 从对象池中获取表单模型，没有获取到则重新读入表单数据
            FormModel model = (FormModel) FormPrintModelPool.getInstance().getObject(formID);
            if (model == null) {
                model = FormUtil.getFormPrintModel(formID);
                if (model != null) {
                    FormPrintModelPool.getInstance().putObject(formID, model);
                }
            } else {
                String formPrintID = (String) model.getAttribute("id");
                // A pooled model whose id differs from the requested one, ignoring case, is
                // treated as stale and reloaded.
                if (!formID.equalsIgnoreCase(formPrintID)) {
                    model = FormUtil.getFormPrintModel(formID);
                    if (model != null) {
                        FormPrintModelPool.getInstance().putObject(formID, model);
                    }
                } else {
                    String oldModifyTime = (String) model.getAttribute("modifyTime");
                    if (!validate(oldModifyTime, formID)) {
                        model = FormUtil.getFormPrintModel(formID);
                        if (model != null) {
                            FormPrintModelPool.getInstance().putObject(formID, model);
                        }
                    }
                }
            }
           
            // The remaining steps change the model that IOUtil.deepCopy returns rather than the
            // pooled reference.
            model = (FormModel) IOUtil.deepCopy(model);
            model.setAttribute("modeltype", "print");

            // 载入任务信息
            VariableHandler api = AppManager.getInstance()
                    .getVariableAppInstance("com.neusoft.form.engine.appproxy.Workflow");
            api.load(request);

            // 获取表单数据
            FormUtil.fetchIndexedValues(model, requestWrapper);
            FormUtil.fetchData(model, requestWrapper);
            //查询绑定数据
            DataBind databind = new DataBind(model, requestWrapper,requestWrapper.getParameterMap(),
                model.getDataSetManager());
            databind.query();
            databind.queryAllList();

            output.writeForm(model);
        } catch (Exception e) {
            // Exceptions are reported to the client inside an error-message element and also
            // logged.
            String msg = "<error-message>" + bundle.getString("error.title")
                    + e.getMessage() + "</error-message>";
            output.writeString(msg);
            output.flush();
            logger.error(bundle.getString("error.title"), e);
        } catch (Error e) {
            logger.error(bundle.getString("error.title"), e);

        } finally {
            if (oldEncoding != null && !oldEncoding.equals(""))
                request.setCharacterEncoding(oldEncoding);
        }
        logger.debug(FormUtil.getMessage("debug.alltime", new String[]{String.valueOf(System.currentTimeMillis() - totaltime)}));
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        doGet(request, response);
    }

    /**
     * 验证期间数据是否被修改
     *
     * @param oldModifyTime 之前读出的修改时间
     * @param formID 表单的ID
     */
    public static boolean validate(String oldModifyTime, String formID) {
        // Compares the stored modification time with the one the configured form reader returns,
        // both truncated to whole seconds. For example, 10:00:05.700 from storage and "10:00:05"
        // from the model both give the same second and return true. A missing or unparsable stored
        // time counts as 0, which matches only when the reader also returns null. Any exception
        // returns false, so the caller reloads the model.
        try {
            String formReader = Configuration.getInstance().getProperty("formreader",
                    "com.neusoft.form.engine.persist.DefaultFormModelReader");
            Timestamp newModifyTime = FormPersitentManager.getFormReader(formReader)
                    .getPrintModifiedTime(formID);

            long newTime = 0;
            if (newModifyTime != null) {
                newTime = newModifyTime.getTime() / 1000;
            }
            long oldTime = 0;
            if (oldModifyTime != null && !oldModifyTime.equals("")) {
                try {
                    // Parsed with the default locale's date-time format, so modifyTime must have
                    // been written in that same format.
                    Date oldDate = SimpleDateFormat.getDateTimeInstance().parse(oldModifyTime);
                    oldTime = oldDate.getTime() / 1000;

                } catch (ParseException e) {
                }

            }
            if (newTime == oldTime) {
                return true;
            } else {
                return false;

            }
        } catch (Exception e) {
            logger.error(bundle.getString("error.title"), e);
            return false;
        }
    }
}
