/*
 * Visibility and editability flags, with the same signatures Figure declares.
 */
package com.neusoft.form.engine.model;

public interface FormElement {
	public boolean isEnabled();

	public void setEnabled(boolean enable);

	public boolean isVisible();

	public void setVisible(boolean visible);
}
