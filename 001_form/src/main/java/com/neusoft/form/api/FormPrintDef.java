/*
 * Read-only accessors for a print definition's identity, descriptive text, author, timestamps and
 * untyped data.
 */
package com.neusoft.form.api;

import java.sql.Timestamp;

public interface FormPrintDef  {

	public String getID();

	public String getName();

	public String getDescription();

	public String getAuthor();

	public Timestamp getCreationTime();

	public Timestamp getModifyTime();

	public Object getData();

}
