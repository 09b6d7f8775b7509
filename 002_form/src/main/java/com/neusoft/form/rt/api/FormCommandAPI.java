/*
 * Declares servlet-style GET and POST handling for form commands: implementers get the HTTP
 * request and response and may throw ServletException or IOException.
 */
package com.neusoft.form.rt.api;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FormCommandAPI {
	public void doGet(HttpServletRequest request,HttpServletResponse response)throws  ServletException,IOException;
	public void doPost(HttpServletRequest request,HttpServletResponse response)throws ServletException,IOException;
}
