/*
 * Builds the HTTP address of the organization delegate module from host, port and path. Each part
 * can be overridden by toollistener.properties, found through the thread's context class loader.
 * It writes a LOAD_SUCCESS byte followed by the address bytes, or an ERROR message on any
 * exception. A missing properties file is reported as an error rather than falling back to the
 * defaults.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 表单模块：获取组织委托管理的模块地址
 * 
 */
public class GetOrgDelegateUrlCommand extends DefaultFormCommand {

    private static Logger logger = Logger.getLogger("UniEAP_Form");

    private static ResourceBundle bundle = ResourceBundle
            .getBundle("com.neusoft.form.resource.ApplicationResources");

    /** 属性文件 */
    public static final String PROP_FILE = "toollistener.properties";

    /**
     * These defaults live in instance fields, and the dispatcher reuses one instance, so a value
     * once read from the file replaces the default for all later calls, even if the entry is later
     * removed.
     */
    private String host = "localhost";

    private String port = "8080";

    private String path = "/eapdomain/toollistener";

    public void execute(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        super.execute(request, response);
        DataOutputStream out = new DataOutputStream(response.getOutputStream());

        try {
            // The file is read again on every call, so changed entries take effect on the next
            // request.
            InputStream is = Thread.currentThread().getContextClassLoader()
                    .getResourceAsStream(PROP_FILE);
            if (is == null)
                throw new IOException("[" + PROP_FILE + "] "
                        + bundle.getString("form.error.filenofound")
                        + "."); //$NON-NLS-1$ //$NON-NLS-2$
            Properties prop = new Properties();
            prop.load(is);
            is.close();
            String tempHost = prop.getProperty("host");
            String tempPort = prop.getProperty("port");
            String tempPath = prop.getProperty("path");
            if (tempHost != null && !tempHost.equals("")) {
                host = tempHost;
            }
            if (tempPort != null && !tempPort.equals("")) {
                port = tempPort;
            }
            if (tempPath != null && !tempPath.equals("")) {
                path = tempPath;
            }
            String servletURL = "http://" + host
                    + ":" + port + path;
            out.writeByte(FormConstants.LOAD_SUCCESS);
            // writeBytes keeps only the low eight bits of each char and sends no length, so the
            // address runs to the end of the response.
            out.writeBytes(servletURL);
            out.flush();
        } catch (Exception e) {
            logger.error("Error Message: " + e.getMessage()); //$NON-NLS-1$
            FormMsgWriter.writeMessage(out, FormConstants.ERROR,
                    "Error Message: " + e.getMessage()); //$NON-NLS-1$
        } finally {
            // Closing in finally ends the response on both the success and error paths.
            if (out != null)
                out.close(); //$NON-NLS-1$
        }
    }
}
