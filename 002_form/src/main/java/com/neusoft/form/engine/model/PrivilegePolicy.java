/*
 * Access rule for one named form element. Semicolon-separated organization lists say for whom the
 * element is editable and for whom it is invisible, and the has methods check one organization
 * against a list.
 */
package com.neusoft.form.engine.model;

import java.io.Serializable;

public class PrivilegePolicy implements Serializable {

	private static final long serialVersionUID = 3258131375230957104L;

	/**
	 * the element name to be described
	 */
	private String name;

	/**
	 * elemet will be editable for which organization
	 */
	private String editable = "";

	/**
	 * element will be invisilbe for which organization
	 */
	private String invisible = "";

	public PrivilegePolicy(String elementName) {
		name = elementName;
	}

	public PrivilegePolicy(String elementName, String editable,
			String invisible) {
		name = elementName;
		this.editable = editable;
		this.invisible = invisible;
	}

	public void setEditablePrivilege(String editable) {
		this.editable = editable;
	}

	public void setInVisiblePrivilege(String invisible) {
		this.invisible = invisible;
	}

	public String getEditablePrivilege() {
		return this.editable;
	}

	public String getInVisiblePrivilege() {
		return this.invisible;
	}

	public String getElementName() {
		return this.name;
	}

	/**
	 * Matching is exact and case-sensitive, and an empty list gives false: "A;B" grants B but not
	 * b.
	 */
	public boolean hasEditablePrivilege(String org) {
		String[] orgs = this.split(this.editable, ";");
		boolean hasOrg = false;
		if (orgs != null) {
			for (int i = 0; i < orgs.length; i++) {
				if (orgs[i].equals(org)) {
					hasOrg = true;
					break;
				}
			}
			return hasOrg;
		} else {
			return hasOrg;
		}
	}

	public boolean hasInVisiblePrivilege(String org) {
		String[] orgs = this.split(this.invisible, ";");
		boolean hasOrg = false;
		if (orgs != null) {
			for (int i = 0; i < orgs.length; i++) {
				if (orgs[i].equals(org)) {
					hasOrg = true;
					break;
				}
			}
			return hasOrg;
		} else {
			return hasOrg;
		}
	}

	/**
	 * Returns null for a null or empty string, so callers answer false. Text without the separator
	 * becomes a one-element array; otherwise String.split is used, which reads the separator as a
	 * regular expression.
	 */
	private String[] split(String str, String seperator) {
		if (str == null || str.equals("")) {
			return null;
		} else {
			if (str.indexOf(seperator) == -1) {
				return new String[] { str };
			} else {
				return str.split(seperator);
			}
		}
	}
}
