/*
 * Dispatches each request to a FormCommandAPI implementation named by the command request
 * parameter. On first use the class is loaded through the form application scanner's class loader
 * when one is available, otherwise through this servlet's own loader; it is checked, instantiated
 * and cached in objPool under its name, so one instance serves every later request for that name.
 * doGet hands every call to doPost. Missing parameters and load or instantiation failures are
 * logged, and a localised message is printed to the response.
 */
package com.neusoft.form.engine;

import com.neusoft.form.appmgr.scanner.FormAppScannerListener;
import com.neusoft.form.rt.api.FormCommandAPI;

import java.io.IOException;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * <p>
 * Title: 单表单建模引擎
 * </p>
 * <p>
 * Description: 单表单建模引擎
 * </p>
 */
public class XMLHttpRequest extends HttpServlet {

	private static final long serialVersionUID = 3256442508274709043L;
	/**
	 * Command instances keyed by the exact command string; this class only adds entries, never
	 * removes them.
	 */
	private Hashtable objPool = new Hashtable();
    private static Logger logger = Logger.getLogger("UniEAP_Form");
	private static ResourceBundle bundle =
		ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");
    /**
     * GET请求处理
     *
     * @param request
     *            Servlet请求对象
     * @param response
     *            Servlet响应对象
     * @throws ServletException
     *             异常
     * @throws IOException
     *             异常
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        this.doPost(request, response);
    }

    /**
     * POST请求处理
     *
     * @param request
     *            Servlet请求对象
     * @param response
     *            Servlet响应对象
     * @throws ServletException
     *             异常
     * @throws IOException
     *             异常
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        response.setContentType("text/xml;charset=utf-8");
        // compact P3P privacy policy header
        response.setHeader("P3P", "CP=CAO PSA OUR");
        String className = request.getParameter("command");
		// A missing or empty command is logged and reported with error.argmiss, and nothing is
		// dispatched.
		if (className == null || className.equals("")) {
			logger.error(bundle.getString("error.argmiss"));
			response.getOutputStream().print(bundle.getString("error.argmiss"));
            return;
        }
        try {

            FormCommandAPI cmd = (FormCommandAPI) objPool.get(className);
            if (cmd == null) {
            	Class cls = null;
            	ClassLoader cl = null;
            	// When getting the scanner loader throws any Error or Exception, it is logged at
            	// debug level and cl stays null, so the servlet's own loader is used.
            	try {
                	cl = FormAppScannerListener.getClassloader();
            	} catch(Error e) {
            		logger.debug(e);
            	} catch(Exception e) {
            		logger.debug(e);
            	}
        		if(cl != null){
                	// initialize is false, so static initialisers run only when the instance is
                	// created below.
                	cls = Class.forName(className, false, cl);
        		} else {
                	cls = Class.forName(className, false, XMLHttpRequest.class.getClassLoader());
        		}
        		// A class that does not implement FormCommandAPI is turned into an
        		// InstantiationException and reported as error.classwrong.
        		if (!FormCommandAPI.class.isAssignableFrom(cls)) {
        			throw new InstantiationException(className);
        		}
				// newInstance needs an accessible no-argument constructor; failures surface as
				// InstantiationException or IllegalAccessException, both reported as
				// error.classwrong.
				cmd = (FormCommandAPI) cls.newInstance();
				objPool.put(className, cmd);
			}
            // Dispatch always goes to doPost, whatever the HTTP method was; GetModelInfo, for
            // instance, then forwards to its own doGet.
            cmd.doPost(request, response);
		} catch (ClassNotFoundException e) {
			logger.error(FormUtil.getMessage("error.classnotfound", new String[]{className + ""}),e);
			response.getOutputStream().print(FormUtil.getMessage("error.classnotfound", new String[]{className + ""}));
		} catch (InstantiationException e) {
			logger.error(FormUtil.getMessage("error.classwrong", new String[]{className + ""}),e);
			response.getOutputStream().print(FormUtil.getMessage("error.classwrong", new String[]{className + ""}));
		} catch (IllegalAccessException e) {
			logger.error(FormUtil.getMessage("error.classwrong", new String[]{className + ""}),e);
			response.getOutputStream().print(FormUtil.getMessage("error.classwrong", new String[]{className + ""}));
		}
    }
}
