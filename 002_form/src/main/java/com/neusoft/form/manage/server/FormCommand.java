/*
 * Contract for one server command: read the request and write the whole reply to the response.
 */
package com.neusoft.form.manage.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 命令执行器接口
 *  
 */
public interface FormCommand {
    public void execute(HttpServletRequest request, HttpServletResponse response)
            throws Exception;
}
