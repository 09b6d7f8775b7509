/*
 * Implements DataAccess over JDBC for form datasets, resolving each dataset name to its DataSource
 * through the DataSetManager given to setDataSetManager, which must be set before any read or
 * write. Reads (query, queryList, getPrimaryKeys) take pooled connections outside the transaction
 * and hand them back in finally. Writes (update, insert and the three batch methods) take
 * connections from the configured transaction manager, and nothing here frees them, so callers
 * wrap them in beginTrans and then commit or rollback. Parameter lists hold plain values or
 * ConvertionUtil.NULLObject markers, which are bound with setNull, or rejected when their error
 * flag is set. query also buffers binary columns into lobResults, which getQueryResultOfBinary
 * exposes until the next query.
 */
package com.neusoft.form.engine.persist;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.engine.FormUtil;
import com.neusoft.form.engine.databind.DataSetManager;
import com.neusoft.form.engine.databind.DataSource;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.ConvertionUtil;
import com.neusoft.unieap.connection.PoolManager;
import com.neusoft.unieap.transaction.ITransactionManager;
import com.neusoft.unieap.transaction.TransactionManagerAdaptor;
import com.neusoft.unieap.transaction.exception.TransactionException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * JDBC-backed DataAccess. An instance keeps per-query state in lobResults, so one instance should
 * serve one caller at a time.
 */
public class DefaultDataAccess implements DataAccess {
	//管理所有DataSet定义
	private DataSetManager manager;
	//保存查询操作得到的二进制（包括Blob类型）字段预先读到本地
	private Map lobResults = new Hashtable();
	/**
	 * Placeholder bytes that update binds to a BLOB column on Oracle; storeBlobs then overwrites
	 * the column with the real stream, using the same condition values.
	 */
	private static final byte[] empty_blob = new byte[] { 0x0a, 0x0b,0x0c };
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");
	private static Logger logger = Logger.getLogger(DefaultDataAccess.class);
	private Hashtable conntionsUsed =new Hashtable();
	/**
	 * Chosen once in the constructor; supplies the connections for all writes and for the
	 * duplicate-key check in isInsertAllowed.
	 */
	private ITransactionManager transactionManager;
	
	public DefaultDataAccess() {
		// The "transactionmanager" property, defaulting to an empty string, is passed unchanged to
		// the adaptor, which picks the implementation.
		String transManager = Configuration.getInstance().getProperty("transactionmanager","");
		transactionManager = TransactionManagerAdaptor.getTransactionManager(transManager);
	}

	public void initialize(){
		
	}
	
	public void beginTrans() throws TransactionException{
		try {
			// A failure is rethrown as a new TransactionException that wraps the original as its
			// cause.
			transactionManager.begin();
		} catch (TransactionException e) {
			throw new TransactionException(e);
		}
	}

	public void commit() throws TransactionException{
		transactionManager.commit();
	}

	public void rollback() throws TransactionException{
		transactionManager.rollback();
	}
	
	/* (non-Javadoc)
	 * @see com.neusoft.form.engine.persist.DataAccess#getDataSetManager()
	 */
	public DataSetManager getDataSetManager() {
		return this.manager;
	}
	
	public void setDataSetManager(DataSetManager manager){
		this.manager = manager;
	}

	/**
	 * Only clears the conntionsUsed table; it does not close or free any connection.
	 */
	public void release(){
		conntionsUsed.clear();
	}
	
	
	/**
	 * added for query master table
	 * */
	public Map query(String datasetName,String sql,List params,Map condition) throws Exception{
		Connection con = null;
		
		// The dataset decides which pooled data source the query runs against.
		DataSource ds = manager.getDataSet(datasetName);
		String datasource = ds.getDBSourceName();

		// Binary results from an earlier query are dropped here, so map keys from a previous call
		// no longer resolve through getQueryResultOfBinary.
		this.lobResults.clear();
		Map map = new HashMap();
		con = this.getOuterTransactionConnection(datasource);
		
		PreparedStatement pm = null;
		
		try {
			pm = con.prepareStatement(sql);
			
			// The stripped names serve only the type-mismatch message, e.g. "T_USER.NAME" becomes
			// "NAME".
			List colNames = ds.getColumnNames();
			String[] columns = new String[colNames.size()];
			colNames.toArray(columns);
			//去掉表名，只留下字段名
			int index = -1;
			for(int i = 0;i<colNames.size();i++){
				index = columns[i].indexOf(".");
				if(index != -1){
					columns[i] = columns[i].substring(index+1);
				}
			}
			
			Object value = null;
			// Parameters are bound 1-based in list order, so the list must match the placeholders
			// in sql one to one.
			for (int i = 1; i <= params.size(); i++) {
				value = params.get(i-1);
				if (value instanceof ConvertionUtil.NULLObject) {// 如果判断类型不兼容就抛出异常
					//条件id－value类型不兼容
					if(((ConvertionUtil.NULLObject) value).error)
						throw new Exception(FormUtil.getMessage("error.argtypewrong", new String[]{datasetName,columns[i]+""}));
					pm.setNull(i, ((ConvertionUtil.NULLObject) value).type);
				}else
					pm.setObject(i, value);
			}
			ResultSet rs = pm.executeQuery();
			try {
				// Only the first row is read; an empty result gives an empty map rather than null.
				if (rs.next()) {
					ResultSetMetaData meta = rs.getMetaData();
					int count = meta.getColumnCount();
					for (int i = 1; i <= count; i++) {
						String colName = meta.getColumnName(i);
						int fieldType = meta.getColumnType(i);
						// BLOB values go through getObject so getBinaryStream can drain the Blob;
						// other binary types arrive as a raw stream. Either way the whole content
						// is copied into memory before the result set closes.
						if(FormUtil.isBinary(fieldType)){//二进制数据采用二进制流形式存入
							if(fieldType == Types.BLOB)
								value = this.getBinaryStream(rs.getObject(i));
							else
								value = this.getBinaryStream(rs.getBinaryStream(i));
							if(value != null){
								// The row map holds only a lookup key, e.g. dataset "emp" and
								// column "PHOTO" give "emp$PHOTO", while the buffered stream goes
								// into lobResults. A null binary column gets no entry at all.
								map.put(colName, datasetName+"$"+colName);
								this.lobResults.put(datasetName+"$"+colName, value);
							}
						} else if(FormUtil.isCBlob(fieldType)){
							if(fieldType == Types.CLOB)
								value = this.clobToString(rs.getObject(i));
							else
								value = this.clobToString(rs.getCharacterStream(i));
							// A null character LOB becomes "" through clobToString, so text LOB
							// columns are never null in the result.
							map.put(colName, value);
						}else{
							map.put(colName, rs.getObject(i));
						}
					}
					return map;
				}else
					return map;
			} finally {
				// The result set is closed in its own finally, before the statement and the
				// connection.
				rs.close();
			}
		} catch (Exception e) {
			logger.error(bundle.getString("error.title"), e);
			throw e;
		} finally {
			if(pm != null)
				pm.close();
			// Runs on success and on failure, so the pooled connection is always handed back once
			// the statement is prepared.
			this.freeConnection(con,datasource);
		}
	}
	
	/**
	 * added for query child table 
	 * which cannot support blob/clob column type
	 * */
	public List queryList(String datasetName,String sql,List params) throws Exception{
		Connection con = null;
		
		List list = new ArrayList();
		DataSource ds = manager.getDataSet(datasetName);
		String datasource = ds.getDBSourceName();

		// Uses a pooled connection, like query, rather than the transaction connection.
		con = this.getOuterTransactionConnection(datasource);
		
		PreparedStatement pm = null;
		
		try {
			pm = con.prepareStatement(sql);
			List colNames = ds.getColumnNames();
			String[] columns = new String[colNames.size()];
			colNames.toArray(columns);
			//去掉表名，只留下字段名
			int index = -1;
			for(int i = 0;i<colNames.size();i++){
				index = columns[i].indexOf(".");
				if(index != -1){
					columns[i] = columns[i].substring(index+1);
				}
			}
			
			for (int i = 1; i <= params.size(); i++) {
				Object value = params.get(i-1);
				if (value instanceof ConvertionUtil.NULLObject) {// 如果判断类型不兼容就抛出异常
					//条件id－value类型不兼容
					if(((ConvertionUtil.NULLObject) value).error)
						throw new Exception(FormUtil.getMessage("error.argtypewrong", new String[]{datasetName,columns[i]+""}));
					pm.setNull(i, ((ConvertionUtil.NULLObject) value).type);
				}else
					pm.setObject(i, value);
			}
			// Each value is turned into a string by ConvertionUtil using its JDBC column type, so
			// no LOB streams are buffered here.
			ResultSet rs = pm.executeQuery();
			try {
				ResultSetMetaData meta = rs.getMetaData();
				int count = meta.getColumnCount();
				//read the column types beforehand
				int[] columnTypes = new int[count]; 
				// The column types are read once from the metadata and then reused for every row.
				for(int i = 0;i<count;i++)
					columnTypes[i] = meta.getColumnType(i+1);
				
				// Builds one new map per row, keyed by the column name from the metadata; an empty
				// result gives an empty list.
				while(rs.next()){
					Map map = new HashMap();
					for (int i = 1; i <= count; i++) {
							map.put(meta.getColumnName(i), ConvertionUtil.toString(rs.getObject(i),columnTypes[i-1]));
					}
					list.add(map);
				}
				
				return list;
			} finally {
				rs.close();
			}
		} catch (Exception e) {
			logger.error(bundle.getString("error.title"), e);
			throw e;
		} finally {
			if(pm != null)
				pm.close();
			this.freeConnection(con,datasource);
		}
	}
	
	/**
	 * Runs an UPDATE, or the INSERT sql passed through by insert. Parameters up to
	 * fieldTypes.size() are set values that need type-aware binding, and any beyond that are
	 * condition values.
	 */
	public void update(String datasetName, String sql,List fieldNames, List params,List fieldTypes,Map condition) throws TransactionException {

		Connection con = null;
		
		DataSource ds = manager.getDataSet(datasetName);
		String datasource = ds.getDBSourceName();

		PreparedStatement pm = null;
		try {
			// The connection belongs to the transaction manager and is not freed here; whether the
			// change persists depends on the caller's commit.
			con = this.getInnerTransactionConnection(datasource);
			
			// The product name reported by the driver selects the LOB binding strategy below.
			String dbname = con.getMetaData().getDatabaseProductName(); 
			pm = con.prepareStatement(sql);
			
			Map blobs = new HashMap();
			Map clobs = new HashMap();
			
			// Example: with 3 field types and 5 params, params 1 to 3 get type-aware binding and
			// params 4 and 5 are bound with setObject.
			int nonCondFieldCount = fieldTypes.size(); // 非条件字段
			
			List colNames = ds.getColumnNames();
			String[] columns = new String[colNames.size()];
			colNames.toArray(columns);
			//去掉表名，只留下字段名
			int index = -1;
			for(int i = 0;i<colNames.size();i++){
				index = columns[i].indexOf(".");
				if(index != -1){
					columns[i] = columns[i].substring(index+1);
				}
			}
			
			
			
			for (int i = 1; i <= params.size(); i++) {
				Object value = params.get(i-1);
				if (value instanceof ConvertionUtil.NULLObject) {// 如果判断类型不兼容就抛出异常
					if(((ConvertionUtil.NULLObject) value).error)
						throw new Exception(FormUtil.getMessage("error.columntypewrong", new String[]{datasetName,columns[i]+""}));
					pm.setNull(i, ((ConvertionUtil.NULLObject) value).type);
				}else if(i <= nonCondFieldCount){
					int fieldType = ((Integer) fieldTypes.get(i - 1)).intValue();
					if (FormUtil.isBinary(fieldType)) {
						// The stream is kept by field name for storeBlobs. On other databases, the
						// length passed with the stream is taken from available().
						if(fieldType == Types.BLOB){//Oracle先写入占位值，BLOB内容之后单独保存
							if ("oracle".equalsIgnoreCase(dbname)) {
								blobs.put(fieldNames.get(i-1), value);
								pm.setBytes(i, DefaultDataAccess.empty_blob);								
							} else {
								pm.setBinaryStream(i, (InputStream) value,((InputStream)value).available());
							}
						}else
							pm.setBinaryStream(i, (InputStream) value,((InputStream)value).available());
					} else if (FormUtil.isCBlob(fieldType)) {
						if(fieldType == Types.CLOB){//Oracle先写入空串，CLOB内容之后单独保存
							if ("oracle".equalsIgnoreCase(dbname)){
								// The stream is saved by field name for storeClobs, which writes
								// the text after the row update.
								clobs.put(fieldNames.get(i-1), value);
								pm.setString(i,"");
							}else if("Microsoft Sql Server".equalsIgnoreCase(dbname)){
								/*
								 * ＭＳ SQL Server 读出全部内容后使用pm.setString()，
								 * 而不使用pm.setAsciiStream()。
								 * */
								InputStreamReader reader = new InputStreamReader((InputStream) value);
								char[] line = new char[256];   
			                    int count;   
			                    StringBuffer sb = new StringBuffer();
			                    while ((count = reader.read(line)) != -1) {
			                        sb.append(line, 0, count);  
			                    }
			                    pm.setString(i, sb.toString());
								reader.close();
								reader = null;
								sb = null;
								line = null;
							}else{
								// The text is read whole first, so the length passed matches the
								// characters the StringReader supplies.
								String text = this.clobToString(new InputStreamReader((InputStream) value));
								pm.setCharacterStream(i, new StringReader(text),text.length());
							}
						}else{
							String text = this.clobToString(new InputStreamReader((InputStream) value));
							pm.setCharacterStream(i, new StringReader(text),text.length());
						}
					}else
						pm.setObject(i, value);
				}else{
					pm.setObject(i, value);
				}
			}
			// The row statement must run before the LOB writes, because those target the row this
			// statement just updated or inserted.
			pm.execute();
			
			if(blobs.size() > 0)
				this.storeBlobs(con,ds,blobs,condition,sql);
			if(clobs.size() > 0)
				this.storeClobs(con,ds,clobs,condition,sql);
			
		} catch (Exception e) {
			logger.error(bundle.getString("error.title"), e);
			// Every failure, including a type-mismatch marker, reaches the caller as a
			// TransactionException.
			throw new TransactionException(e);
		} finally {
			try {
				if(pm != null)
					pm.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	
	public void insert(String datasetName,String sql,List fieldNames,List params,List fieldTypes,Map pks) throws TransactionException{

		DataSource ds = manager.getDataSet(datasetName);
		String datasource = ds.getDBSourceName();
		// Only the first table of the dataset is used for the duplicate check and for the fallback
		// update.
		String table = (String)ds.getTableNames().get(0);
		boolean isInsertAllowed = true;
		try {
			//检查插入列上的数据是否符合唯一约束
			isInsertAllowed = this.isInsertAllowed(datasource,table,pks);
		} catch (Exception e) {
			throw new TransactionException(e);
		}
		// A duplicate key turns the insert into an update of every dataset column. Example:
		// columns A and B with key ID give "update T set A=?,B=?  where ID= ? and  1=1".
		if(!isInsertAllowed){//如果数据约束检查不允许插入，就进行更新操作
			StringBuffer updateSql = new StringBuffer("update ");
			updateSql.append(table);
			updateSql.append(" set ");
			List columns = ds.getColumnNames();
			int colCount = columns.size();
			for(int i= 0;i<colCount;i++){
				updateSql.append(columns.get(i));
				if(i<colCount-1)
					updateSql.append("=?,");
				else
					updateSql.append("=? ");
			}
			Set keys = pks.keySet();
			String pk = null;
			Iterator iterator = keys.iterator();
			//添加主键约束
			updateSql.append(" where ");
			while(iterator.hasNext()){
				pk = (String) iterator.next();
				updateSql.append(pk);
				updateSql.append("= ? and ");
				// Key values are appended to the caller's params list, so they follow the set
				// values in placeholder order. The trailing "1=1" absorbs the last "and".
				params.add(pks.get(pk));
			}
			updateSql.append(" 1=1");
			// pks is passed as the condition so that storeBlobs and storeClobs can locate the same
			// row.
			this.update(datasetName,updateSql.toString(),fieldNames,params,fieldTypes,pks);
		}else{
			this.update(datasetName,sql,fieldNames,params,fieldTypes,pks);
		}
	}
	
	
	public List getPrimaryKeys(String datasource,String table) throws Exception {
		
		Connection con = null;
		List pks = new ArrayList();
		ResultSet rs = null;
		try{
			con = this.getOuterTransactionConnection(datasource);
			
			DatabaseMetaData metaData = con.getMetaData();
			String schema = null;
			//例如oracle服务器对schema大小写敏感。
			if(schema != null)
				schema = schema.toUpperCase();
			// The catalog comes from the connection, and the schema stays null, so the lookup is
			// not limited to one schema.
			rs = metaData.getPrimaryKeys(con.getCatalog(), schema, table);
			while(rs.next()){
				//第四列是主键字段名称
				pks.add(rs.getString(4));
			}
			return pks;
		}catch(Exception e){
			logger.error(bundle.getString("error.title"), e);
			throw e;
		}finally{
			if(rs != null)
				rs.close();
			this.freeConnection(con,datasource);
		}
	}
	
	/**
	 * 检查新插入的数据是否会违反主键约束
	 * */
	private boolean isInsertAllowed(String datasource,String table,Map pks) throws Exception {
		// Starts at -1, so if the count query returns no row the insert is refused.
		int rowcount = -1;
		// A null or empty key map counts as zero matches, so the insert is always allowed.
		if(pks != null&&pks.size()>0){
			List pkNames = new ArrayList();

			// Example: keys ID and CODE give "select count(*) from T where ID=? and CODE=? and
			// 1=1".
			StringBuffer testSql = new StringBuffer("select count(*) from ");
			testSql.append(table);
			testSql.append(" where ");
			String pk = null;
			Set keys = pks.keySet();
			Iterator iterator = keys.iterator();
			while(iterator.hasNext()){
				pk = (String) iterator.next();
				pkNames.add(pk);
				testSql.append(pk);
				testSql.append("=? and ");
			}
			testSql.append(" 1=1");

			Connection con = null;
			// Like the writes, the check takes its connection from the transaction manager rather
			// than the pool.
			con = this.getInnerTransactionConnection(datasource);

			PreparedStatement pm = con.prepareStatement(testSql.toString());
			try {
				iterator = keys.iterator();
				int i = 0;
				while(iterator.hasNext()){
					pk = (String) iterator.next();
					// Values are fetched through pkNames, the order used to build the SQL, so
					// placeholder i+1 gets the value for the i-th key in the text.
					Object value = pks.get(pkNames.get(i));
					
					if (value instanceof ConvertionUtil.NULLObject) {// 如果判断类型不兼容就抛出异常
						if(((ConvertionUtil.NULLObject) value).error)
							throw new Exception(FormUtil.getMessage("error.keytypewrong", new String[]{datasource}));
						pm.setNull(i+1, ((ConvertionUtil.NULLObject) value).type);
					}else
						pm.setObject(i+1, value);
					i++;
				}
				ResultSet rs = pm.executeQuery();
				if (rs.next())
					rowcount = rs.getInt(1);
				
				rs.close();
			
			} catch (Exception ex) {
				logger.error(bundle.getString("error.title"), ex);
				throw ex;
			}finally {
				pm.close();
			}
		}else{
			rowcount = 0;
		}

		// Any count other than zero, including the -1 left when no row came back, makes insert
		// fall back to an update.
		if (rowcount == 0) // 主键值不重复，可以插入
			return true;
		else
			return false;
	}
	
	
	/**
	 * 执行插入操作
	 */
	public void doInsertBatch(Batch batch) throws TransactionException {
		List list = batch.getInsertBatch();
		if(list.size() == 0)
			return;
		Connection con = null;
		
		DataSource ds = manager.getDataSet(batch.getDataSourceName());
		String dbConName = ds.getDBSourceName();
		String table = (String)ds.getTableNames().get(0);
		String sql = "insert into " + table + "(";
		List columns = ds.getColumnNames();
		columns = new ArrayList();
		String values = " values(";
		// The column list and placeholders come from the keys of the first record only, and every
		// later record is read by those same names.
		Map map = (Map) list.get(0);
		String colName = null;
		Set keys = map.keySet();
		Iterator iterator = keys.iterator();
		while(iterator.hasNext()){
			colName = (String) iterator.next();
			sql = sql + colName + ",";
			values = values + "?,";
			columns.add(colName);
		}
		// Drops the trailing comma. Example: a first record with keys A and B gives "insert into
		// T(A,B) values(?,?)".
		sql = sql.substring(0,sql.length()-1);
		sql = sql + ")" + values.substring(0,values.length()-1) + ")";
		
		con = this.getInnerTransactionConnection(dbConName);

		PreparedStatement pm = null;
		try {
			pm = con.prepareStatement(sql);
			Map recordMap = null;
			for (int i = 0; i < list.size(); i++){ 
				// Clears the values bound for the previous record before binding the next one.
				pm.clearParameters();
				recordMap = (Map) list.get(i);

				for(int j = 0;j<columns.size();j++){
					colName = (String) columns.get(j);
					Object value = recordMap.get(colName);
					if (value instanceof ConvertionUtil.NULLObject) {// 如果判断类型不兼容就抛出异常
						if(((ConvertionUtil.NULLObject) value).error)
							throw new Exception(FormUtil.getMessage("error.columntypewrong", new String[]{ds.getName(),colName+""}));
						pm.setNull(j+1, ((ConvertionUtil.NULLObject) value).type);
					}else
						pm.setObject(j+1, value);
				}
				pm.addBatch();
			}
			// The batch runs once, after all records are bound, so a bad marker in any record
			// stops it before anything is sent.
			pm.executeBatch();
		} catch (Exception ex) {
			logger.error(bundle.getString("error.title"), ex);
			throw new TransactionException(ex);
		}finally {
			try {
				if(pm != null)
					pm.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 执行删除操作
	 */
	public void doDeleteBatch(Batch batch) throws TransactionException {
		List list = batch.getDeleteBatch();
		if(list.size() == 0)
			return;
		Connection con = null;
		
		DataSource ds = manager.getDataSet(batch.getDataSourceName());
		String dbConName = ds.getDBSourceName();
		String table = (String)ds.getTableNames().get(0);
		String sql = "delete from " + table + " where ";
		
		List columns = new ArrayList();
		
		Map map = (Map) list.get(0);
		String colName = null;
		Set keys = map.keySet();
		Iterator iterator = keys.iterator();
		// A first record with no keys would produce a delete with no real condition, so it is
		// refused.
		if(!iterator.hasNext())
			throw new TransactionException(bundle.getString("error.nocondition"));
		while(iterator.hasNext()){
			colName = (String) iterator.next();
			sql = sql + colName + "=? and ";
			columns.add(colName);
		}
		// Example: key ID gives "delete from T where ID=? and 1=1", where "1=1" closes the
		// dangling "and".
		sql = sql + "1=1";

		con = this.getInnerTransactionConnection(dbConName);

		PreparedStatement pm = null;
		try {
			pm = con.prepareStatement(sql);

			Map recordMap = null;
			for (int i = 0; i < list.size(); i++){ //每一次处理一个Record
				recordMap = (Map) list.get(i);
				for(int j = 0;j<columns.size();j++){
					colName = (String) columns.get(j);
					Object value = recordMap.get(colName);
					if (value instanceof ConvertionUtil.NULLObject) {// 如果判断类型不兼容就抛出异常
						if(((ConvertionUtil.NULLObject) value).error)
							throw new Exception(FormUtil.getMessage("error.argtypewrong", new String[]{ds.getName(),colName+""}));
						pm.setNull(j+1, ((ConvertionUtil.NULLObject) value).type);
					}else
						pm.setObject(j+1, value);
				}
				// Each record is deleted at once, so records before a failing one are already
				// deleted; undoing them depends on the transaction rollback.
				pm.executeUpdate();
			}
		} catch (Exception ex) {
			logger.error(bundle.getString("error.title"), ex);
			throw new TransactionException(ex);
		}finally {
			try {
				if(pm != null)
					pm.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 执行对主键无变化的更新操作
	 */
	public void doUpdateBatch(Batch batch) throws TransactionException {
		// Value maps and key maps are parallel lists: index i of each describes the same record.
		List valueList = batch.getUpdateValueBatch();
		if(valueList.size() == 0)
			return;
		List keyList = batch.getUpdateKeyBatch();
		
		Connection con = null;
		
		DataSource ds = manager.getDataSet(batch.getDataSourceName());
		String dbConName = ds.getDBSourceName();
		String table = (String)ds.getTableNames().get(0);
		String sql = "update " + table + " set ";
		List columns = new ArrayList();
		
		Map map = (Map) valueList.get(0);
		String colName = null;
		Set keySet = map.keySet();
		Iterator iterator = keySet.iterator();
		while(iterator.hasNext()){
			colName = (String) iterator.next();
			sql = sql + colName + "=?,";
			columns.add(colName);
		}
		sql = sql.substring(0,sql.length()-1);
		//添加where子句
		sql = sql + " where ";
		List keys = new ArrayList();
		map = (Map) keyList.get(0);
		keySet = map.keySet();
		iterator = keySet.iterator();
		if(!iterator.hasNext())
			throw new TransactionException(bundle.getString("error.nocondition"));
		while(iterator.hasNext()){
			colName = (String) iterator.next();
			sql = sql + colName + "=? and ";
			keys.add(colName);
		}
		// Example: values A and B with key ID give "update T set A=?,B= ? where ID=? and  1=1",
		// where A and B bind to 1 and 2 and ID to 3.
		sql = sql + " 1=1";
		
		con = this.getInnerTransactionConnection(dbConName);

		int count = columns.size();
		PreparedStatement pm = null;
		try {
			pm = con.prepareStatement(sql);
			Map recordMap = null;
			for (int i = 0; i < valueList.size(); i++){ //每一次处理一个Record
				pm.clearParameters();
				
				recordMap = (Map) valueList.get(i);
				for(int j = 0;j<count;j++){
					colName = (String) columns.get(j);
					Object value = recordMap.get(colName);
					if (value instanceof ConvertionUtil.NULLObject) {// 如果判断类型不兼容就抛出异常
						if(((ConvertionUtil.NULLObject) value).error)
							throw new Exception(FormUtil.getMessage("error.columntypewrong", new String[]{ds.getName(),colName+""}));
						pm.setNull(j+1, ((ConvertionUtil.NULLObject) value).type);
					}else
						pm.setObject(j+1, value);
				}

				recordMap = (Map) keyList.get(i);
				for(int j = 0;j<keys.size();j++){
					colName = (String) keys.get(j);
					Object value = recordMap.get(colName);
					if (value instanceof ConvertionUtil.NULLObject) {// 如果判断类型不兼容就抛出异常
						if(((ConvertionUtil.NULLObject) value).error)
							throw new Exception(FormUtil.getMessage("error.argtypewrong", new String[]{ds.getName(),colName+""}));
						// Key placeholders follow the set columns, so they start at count+1.
						pm.setNull(j+count+1, ((ConvertionUtil.NULLObject) value).type);
					}else
						pm.setObject(j+count+1, value);
				}
				
				pm.addBatch();
			}
			// Every record is sent as one batch, and the row counts it returns are not checked.
			pm.executeBatch();
		} catch (Exception ex) {
			logger.error(bundle.getString("error.title"), ex);
			throw new TransactionException(ex);
		}finally {
			try {
				if(pm != null)
					pm.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public Map getQueryResultOfBinary() {
		// Returns the live shared map rather than a copy, and the next query clears it.
		return lobResults;
	}

	/**
	 * Copies Blob or stream content into memory in 64 KB chunks, so the returned
	 * ByteArrayInputStream stays readable after the result set and connection close. A byte[] is
	 * wrapped, null stays null, and other types come back unchanged.
	 */
	private Object getBinaryStream(Object value) throws Exception {
		if (value == null)
			return null;
		if (value instanceof Blob) {
			InputStream in = ((Blob) value).getBinaryStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				int len = 0;
				byte[] buffer = new byte[64*1024];
				while ((len = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, len);
				}
				bytes.flush();
				return new ByteArrayInputStream(bytes.toByteArray());
			} finally {
				bytes.close();
				// Closes the source stream that came from the Blob once its content has been
				// copied.
				in.close();
			}
		} else if (value instanceof byte[]) {
			return new ByteArrayInputStream((byte[]) value);
		} else if (value instanceof InputStream) {
			InputStream in = (InputStream) value;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				int len = 0;
				byte[] buffer = new byte[64*1024];
				while ((len = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, len);
				}
				bytes.flush();
				return new ByteArrayInputStream(bytes.toByteArray());
			} finally {
				bytes.close();
				in.close();
			}
		} else
			return value;
	}

	/**
	 * A null or unsupported value gives "". A Clob is read 256 characters at a time and a Reader
	 * 1024 at a time, and either reader is closed afterwards.
	 */
	private String clobToString(Object value) throws Exception {
		if (value == null)
			return "";
		if (value instanceof Clob) {
			BufferedReader reader = null;
			try {
				char chr_buffer[] = new char[256];
				int length = 0;
				reader = new BufferedReader(((Clob) value).getCharacterStream());
				StringBuffer buffer = new StringBuffer();
				while ((length = reader.read(chr_buffer)) != -1)
					buffer.append(chr_buffer, 0, length);
				return buffer.toString();
			} finally {
				reader.close();
			}
		} else if(value instanceof Reader){
			try {
				char chr_buffer[] = new char[1024];
				StringBuffer buffer = new StringBuffer();
				int length = 0;
				while ((length = ((Reader) value).read(chr_buffer)) != -1){
					buffer.append(chr_buffer, 0, length);
				}
				return buffer.toString();
			} finally {
				((Reader)value).close();
			}			
		}else{
			return "";
		}
	}

	/**
	 * Reads one byte at a time. On an IOException it returns an empty array, since imgdata is
	 * replaced only after a full read, and it never closes the input stream.
	 */
	public static byte[] inputStreamToByte(InputStream iStrm) {
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
		byte imgdata[] = new byte[0];
		int ch;
		try {
			while ((ch = iStrm.read()) != -1)
				bytestream.write(ch);
			imgdata = bytestream.toByteArray();
			bytestream.close();
			return imgdata;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imgdata;
	}
	

	/**
	 * 保存LOB类型的数据
	 * @throws TransactionException
	 */
	private void storeBlobs(Connection con, DataSource ds,Map blobs,Map condition,String sql) throws TransactionException {
		
		Set keys = condition.keySet();
		Iterator iterator = keys.iterator();
		StringBuffer conditionStr = new StringBuffer(" ");
		
		// With no "where" after the start of sql, the clause is built from the condition keys, and
		// the final delete removes the trailing "and ". Example: key ID gives "  where ID=? ".
		if(sql.indexOf("where") <= 0){
			conditionStr.append(" where ");
			String key = null;
			while(iterator.hasNext()) {
				key = (String) iterator.next();
				conditionStr.append(key);
				conditionStr.append("=? and ");
			}
				conditionStr.delete(conditionStr.length()-4,conditionStr.length());
		}else{
			// Otherwise the clause text is copied from sql, starting at "where", so its
			// placeholders must line up with the iteration order of the condition keys.
			conditionStr.append(sql.substring(sql.indexOf("where"), sql.length()));
		}






		
		String tableName = (String)ds.getTableNames().get(0);//暂时只采用第一个表名
		
		Set names = blobs.keySet();
		iterator = names.iterator();
		String blobFiledName  = null;
		PreparedStatement pm = null;
		
		try {
			while(iterator.hasNext()) {
				blobFiledName = (String) iterator.next();
				// Runs one UPDATE per BLOB field, each with its own statement.
				pm = con.prepareStatement("update " + tableName + " set " + blobFiledName + "=? " + conditionStr.toString());
				InputStream in = (InputStream)blobs.get(blobFiledName);
				//重新获取主键迭代器
				keys = condition.keySet();
				Iterator keyIterator = keys.iterator();
				String key = null;
				int i = 1;
				// The BLOB stream takes placeholder 1, and the condition values fill 2 onward in
				// key order.
				pm.setBinaryStream(1, in,in.available());
				
				while(keyIterator.hasNext()) {
					key = (String) keyIterator.next();
					pm.setObject(i+1,condition.get(key));
					i++;
				}
				pm.executeUpdate();
				// The statement is closed for each field, and the finally closes the last one
				// again on exit.
				pm.close();
			}
		} catch (Exception e) {
			throw new TransactionException(e);
		} finally {
			try {
				if(pm != null)
					pm.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * 保存LOB类型的数据（只适用于Oracle 数据库）
	 * @throws Exception
	 */
	private void storeClobs(Connection con, DataSource ds,Map clobs,Map condition,String sql) throws Exception {
		
		Set keys = condition.keySet();
		Iterator iterator = keys.iterator();
		StringBuffer conditionStr = new StringBuffer(" ");
		
		// Builds the same WHERE clause as storeBlobs, from the condition keys or copied from sql.
		if(sql.indexOf("where") <= 0){
			conditionStr.append(" where ");
			String key = null;
			while(iterator.hasNext()) {
				key = (String) iterator.next();
				conditionStr.append(key);
				conditionStr.append("=? and ");
			}
				conditionStr.delete(conditionStr.length()-4,conditionStr.length());
		}else{
			conditionStr.append(sql.substring(sql.indexOf("where"), sql.length()));
		}






		
		String tableName = (String)ds.getTableNames().get(0);//暂时只采用第一个表名
		
		Set names = clobs.keySet();
		iterator = names.iterator();
		String clobFiledName  = null;
		PreparedStatement pm = null;

			// One UPDATE per CLOB field. The finally closes each statement, and exceptions
			// propagate unwrapped to update, which wraps them.
			while(iterator.hasNext()) {
				clobFiledName = (String) iterator.next();
				pm = con.prepareStatement("update " + tableName + " set " + clobFiledName + "=? " + conditionStr.toString());
				InputStream in = (InputStream)clobs.get(clobFiledName);
				try {
					//重新获取主键迭代器
					keys = condition.keySet();
					Iterator keyIterator = keys.iterator();
					String key = null;
					int i = 1;
					// InputStreamReader decodes with the platform default charset. The text is read
					// whole, so the length passed is its number of characters.
					String text = this.clobToString(new InputStreamReader(in));
					pm.setCharacterStream(1, new StringReader(text),text.length());
					while(keyIterator.hasNext()) {
						key = (String) keyIterator.next();
						pm.setObject(i+1,condition.get(key));
						i++;
					}
					pm.executeUpdate();
				} finally {
					pm.close();
				}
			}
	}

	public Connection getInnerTransactionConnection(String dsName)
			throws TransactionException {
		// The transaction manager owns and reuses this connection, so write paths never hand it
		// back to the pool.
		return this.transactionManager.getConnectionForDataSource(dsName);
	}

	private Connection getOuterTransactionConnection(String dsName) throws FormDBException{
		try {
			// Any failure getting a pooled connection reaches the caller as a FormDBException.
			return PoolManager.getInstance().getConnection(dsName);
		} catch (Exception e) {
			throw new FormDBException(e);
		}
	}

	private void freeConnection(Connection con,String dsName) {
		try {
			// A failure to return the connection is only printed, so it cannot replace an
			// exception already leaving the caller's finally block.
			PoolManager.getInstance().freeConnection(dsName, con);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
