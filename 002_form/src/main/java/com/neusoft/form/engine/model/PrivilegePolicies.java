package com.neusoft.form.engine.model;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Per-form access rules. It holds a PrivilegePolicy per element name, a list of data set names and
 * a semicolon-separated operator list.
 */
public class PrivilegePolicies implements Serializable {

	private static final long serialVersionUID = 3256443603424195123L;

	private Hashtable privilegePolicies;

	/**
	 * used to descripte which data set is validate for this privilege policies
	 */
	private Vector datasets;

	/**
	 * the id of privilege policies
	 */
	private String id = "";

	/**
	 * the id of form which use this privilege policies
	 */
	private String formID = "";

	/**
	 * the description of privilege policies
	 */
	private String description = "";

	/**
	 * the author of this privilege policies
	 */
	private String author = "";

	/**
	 * create time of this privilege policies
	 */
	private Timestamp creationTime;

	/**
	 * the modify time of this privilege policies
	 */
	private Timestamp modifyTime;

	/**
	 * semicolon separated list of the operators allowed to access the form
	 */
	private String collection = "";

	/**
	 * will the form use print function
	 */
	private String printable = "";

	/**
	 * whether the form data is submitable
	 */
	private String submitable = "";

	/**
	 * the version of privilege policies
	 */
	private String version = "1.0";

	/**
	 * default value whether the element is visible or not
	 */
	public static final boolean visibleDefault = true;

	/**
	 * default value whether the element is editable or not
	 */
	public static final boolean editableDefault = false;

	/**
	 * Only the two-argument constructor creates the policy table and data set list and sets
	 * creationTime. With this constructor the policy and data set methods throw
	 * NullPointerException.
	 */
	public PrivilegePolicies() {
		super();
	}

	public PrivilegePolicies(String id, String formID) {
		super();
		this.id = id;
		this.formID = formID;
		creationTime = new Timestamp(System.currentTimeMillis());
		privilegePolicies = new Hashtable();
		datasets = new Vector();
	}

	public String getID() {
		return id;
	}

	public String getFormID() {
		return formID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public Timestamp getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Timestamp modifyTime) {
		this.modifyTime = modifyTime;
	}

	public Timestamp getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(Timestamp creationTime) {
		this.creationTime = creationTime;
	}

	public void setOperators(String collection) {
		this.collection = collection;
	}

	public String getOperators() {
		return collection;
	}

	/**
	 * Replaces the whole operator list, exactly like setOperators.
	 */
	public void setOperator(String org) {
		this.collection = org;
	}

	public String getPrintable() {
		return printable;
	}

	public void setPrintable(String printable) {
		this.printable = printable;
	}

	public String getSubmitable() {
		return submitable;
	}

	public void setSubmitable(String submitable) {
		this.submitable = submitable;
	}

	public PrivilegePolicy getPolicy(String name) {
		return (PrivilegePolicy) privilegePolicies.get(name);
	}

	public Enumeration getAllNames() {
		return privilegePolicies.keys();
	}

	public void setPolicy(String name, PrivilegePolicy policy) {
		privilegePolicies.put(name, policy);
	}

	public void removePolicy(String name) {
		privilegePolicies.remove(name);
	}

	public boolean contains(String name) {
		return privilegePolicies.containsKey(name);
	}

	/**
	 * Names are stored in lower case, so every data set lookup ignores case, and duplicates are
	 * skipped. A null name throws.
	 */
	public void addDataSet(String dsName) {
		if (!datasets.contains(dsName.toLowerCase()))
			datasets.add(dsName.toLowerCase());
	}

	public boolean containDataSet(String dsName) {
		return datasets.contains(dsName.toLowerCase());
	}

	public void removeDataSet(String dsName) {
		datasets.remove(dsName.toLowerCase());
	}

	public int getDataSetCount() {
		return datasets.size();
	}

	/**
	 * Returns the live vector, so changes to it change this object.
	 */
	public Vector getDataset() {
		return datasets;
	}

	/**
	 * A null or empty operator list denies everyone. Entries are compared ignoring case but are
	 * not trimmed: "u1;U2" accepts "u2", while "u1; u2" does not.
	 */
	public boolean isAccessable(String userID) {
		if (collection != null && !collection.equals("")) {
			boolean found = false;
			String[] users = collection.split(";");
			for (int i = 0; i < users.length; i++) {
				if (users[i].equalsIgnoreCase(userID)) {
					found = true;
					break;
				}
			}
			return found;
		} else {
			return false;
		}
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
