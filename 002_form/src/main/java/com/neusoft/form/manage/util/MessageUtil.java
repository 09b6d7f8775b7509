/*
 * Looks up a message in the locale Struts keeps in the session, using the JVM default locale when
 * none is set.
 */
package com.neusoft.form.manage.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

public class MessageUtil {

	public static String getString(String key, HttpSession session)
			throws MissingResourceException {
		try {
			Locale locale = (Locale) session
					.getAttribute("org.apache.struts.action.LOCALE");
			if (locale == null)
				locale = Locale.getDefault();
			ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.resource.ApplicationResources", locale);
			return bundle.getString(key);
		} catch (MissingResourceException mre) {
			// A missing bundle or key yields the key itself instead of an exception.
			return key;
		}		
	}

}
