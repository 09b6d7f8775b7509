/*
 * Shared constants naming a listener key and two classpath XSL stylesheet resources.
 */
package com.neusoft.form.vml.server;

public interface ICONS {
	String listener = "formmanagerlistener";
	//xml转换成html的模板
	String xslfile="com/neusoft/form/xsllib/formmodel_basis.xsl";
	//机构转换成xml的模板
	String orgxsl = "com/neusoft/form/xsllib/org.xsl";
}
