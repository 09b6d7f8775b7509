/*
 * Serializable record linking one form figure, by object name, to a database column and its type
 * code; DataBind uses it to find the figure, name the column in statements and choose the value
 * conversion.
 */
package com.neusoft.form.engine.databind;

import java.io.Serializable;

public class DataBindItem implements Serializable
{
	private static final long serialVersionUID = 3257853194528045113L;

	private String objectName;
	
	private String column;
	
	private int type;
	
	public DataBindItem(String objectName,String column,int type)
	{
		this.objectName = objectName;
		this.column = column;
		this.type = type;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getColumn() {
		return column;
	}

	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setObjectName(String name)
	{
		this.objectName = name;
	}
}
