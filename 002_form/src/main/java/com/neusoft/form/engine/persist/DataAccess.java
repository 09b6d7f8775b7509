/*
 * Declares data-access operations against named data sources: a transaction lifecycle of
 * initialize, beginTrans, commit, rollback and release, SQL query, update and insert calls taking
 * lists of field names, parameters and field types, a primary-key lookup, and insert, delete and
 * update batches driven by a Batch value.
 */
package com.neusoft.form.engine.persist;

import com.neusoft.form.engine.databind.DataSetManager;

import java.util.List;
import java.util.Map;

public interface DataAccess {
	public void initialize();
	public void beginTrans() throws Exception;
	public void commit() throws Exception;
	public void rollback() throws Exception;
	public void release();
	public Map query(String dsName, String sql, List params, Map condition) throws Exception;
	public List queryList(String dsName, String sql, List params) throws Exception;
	public void update(String dsName, String sql, List fieldNames, List params, List fieldTypes, Map condition) throws Exception;
	public void insert(String dsName, String sql, List fieldNames, List params, List fieldTypes, Map pks) throws Exception;
	public List getPrimaryKeys(String dsName, String tableName) throws Exception;
	public void doInsertBatch(Batch batchValue) throws Exception;
	public void doDeleteBatch(Batch batchValue) throws Exception;
	public void doUpdateBatch(Batch batchValue)throws Exception;
	/**
	 * Implementations also hand out binary query results as a Map and accept a DataSetManager.
	 */
	public Map getQueryResultOfBinary();
	public void setDataSetManager( DataSetManager dataManager) ;
}
