/*
 * Stand-in for the data resource manager's operator factory (com.neusoft.drm.buildtime), which
 * cannot be had. Makes an operator, such as DataSourceOperator, by its class name.
 */
package com.neusoft.drm.buildtime;

public class DRMToolOperatorFactory {

	public Object getOperator(String className) throws Exception {
		return Class.forName(className).newInstance();
	}
}
