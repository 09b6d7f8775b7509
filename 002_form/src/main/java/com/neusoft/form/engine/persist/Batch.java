/*
 * Collects row maps for one named data source in three groups for the DataAccess batch calls.
 * Updates use two parallel lists in which the i-th value map pairs with the i-th key map;
 * addUpdate keeps them aligned. The getters return the live lists.
 */
package com.neusoft.form.engine.persist;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Batch {
	private List inserts = new ArrayList();

	private List deletes = new ArrayList();

	private List updateValues = new ArrayList();

	private List updateKeys = new ArrayList();

	private String dsName;

	public Batch(String dsName) {
		this.dsName = dsName;
	}

	public void addInsert(Map map) {
		inserts.add(map);
	}

	public void addDelete(Map map) {
		deletes.add(map);
	}

	public void addUpdate(Map values, Map keys) {
		updateValues.add(values);
		updateKeys.add(keys);
	}

	public String getDataSourceName() {
		return dsName;
	}

	public List getDeleteBatch() {
		return deletes;
	}

	public List getUpdateValueBatch() {
		return updateValues;
	}

	public List getUpdateKeyBatch() {
		return updateKeys;
	}

	public List getInsertBatch() {
		return inserts;
	}

	/**
	 * Counts update pairs through the value list, whose length always equals the key list's.
	 */
	public int updatedRowCount() {
		return updateValues.size();
	}

	public int deletedRowCount() {
		return deletes.size();
	}

	public int insertedRowCount() {
		return inserts.size();
	}

}
