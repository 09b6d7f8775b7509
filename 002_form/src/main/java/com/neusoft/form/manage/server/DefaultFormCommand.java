/*
 * Makes sure the "webroot" configuration property holds the servlet context's real root path with
 * a trailing separator, then builds the FormManagerFactory once per class loader and keeps it in a
 * static field. Every subclass calls super.execute first and then reaches that shared factory
 * through getManagerFactory.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.manage.util.FormConfiguration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 命令执行默认类
 */
public class DefaultFormCommand implements FormCommand {

    /**管理器工厂类对象*/
    private static FormManagerFactory factory;

    /**是否已初始化的标识*/
    private static boolean initialized = false;

    /**log日志*/
    private static Logger logger = Logger.getLogger("UniEAP_Form");

    /**
     * 命令执行默认方法
     */
    public void execute(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String webroot = FormConfiguration.getProperty("webroot");

        if (webroot == null || webroot.equals("")) {
            webroot = request.getSession().getServletContext()
                    .getRealPath("/");

            // getRealPath may return a path with or without a trailing separator; "/srv/app"
            // becomes "/srv/app/", while "C:\app\" is left as it is.
            if (!webroot.endsWith("/") && !webroot.endsWith("\\")) {
                webroot = webroot + "/"; //$NON-NLS-1$
            }

            FormConfiguration.setProperty("webroot", webroot); //$NON-NLS-1$
        }

        // The webroot check above still runs on every call; only the factory creation is skipped
        // once it has succeeded.
        if (initialized)
            return;

        try {
            // If creation fails, the flag stays false, so the next request tries again; until one
            // attempt succeeds, getManagerFactory returns null.
            factory = FormManagerFactory.createManagerFactory(request);
            initialized = true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        }
    }

    /**
     * 获取管理器工厂类对象
     * 
     * @return  管理器工厂类实例
     */
    protected FormManagerFactory getManagerFactory() {
        return factory;

    }
}
