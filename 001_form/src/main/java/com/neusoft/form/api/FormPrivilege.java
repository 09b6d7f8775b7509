/*
 * Read-only accessors for a form privilege's ids, description, author, timestamps and untyped
 * data.
 */
package com.neusoft.form.api;

import java.sql.Timestamp;

public interface FormPrivilege {
	public String getID();

	public String getFormID();

	public String getDescription();

	public String getAuthor();

	public Timestamp getModifyTime();

	public Timestamp getCreationTime();

	public Object getData();
}
