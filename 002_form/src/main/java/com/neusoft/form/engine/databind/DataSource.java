package com.neusoft.form.engine.databind;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * This class represents a data source object used inside a bound datasource-aware component.
 * 
 */
public class DataSource implements Serializable {
	private static final long serialVersionUID = 3834033536939669298L;
	private String name;
	private String dbSourceName;
	private String sqlType = "QRY";
	private String sql;
	private Parameter[] parameters;
	private Hashtable dataBindItems;
	private List tables;
	private List columns;
	private String execution;

	/**
	 * Create a new data source object with the given name and the name of the 
	 * database source where the data come from. Default SQL type for the 
	 * data source is "QRY" and the WHERE clause is empty.
	 * 
	 * @param name the name of the DataSource object to be created
	 * @param dbSourceName the name of the database source where data come from
	 */
	public DataSource(String name, String dbSourceName) {
		// The empty sql string means the generated statement gets no condition of its own; see
		// createSQL.
		this(name, dbSourceName, "", "QRY");
	}

	/**
	 * Create a new data source object with the given name, the name of the
	 * database source where the data come from, the WHERE clause and the
	 * SQL type (query or update).
	 * 
	 * @param name the name of the DataSource object to be created
	 * @param dbSourceName the name of the database source where data come from
	 * @param sql the WHERE clause
	 * @param sqlType the SQL type
	 */
	public DataSource(String name, String dbSourceName, String sql, String sqlType) {
		// Collections start empty, so the count and lookup methods work before any setter is
		// called.
		this.dataBindItems = new Hashtable();
		this.tables = new ArrayList();
		this.columns = new ArrayList();
		this.execution = "S01";
		this.name = name;
		this.dbSourceName = dbSourceName;
		this.sql = sql;
		this.sqlType = sqlType;
	}

	/**
	 * Returns the name of this DataSource object.
	 * 
	 * @return the name of this DataSource object
	 */	
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the name of the database source where data come from.
	 * 
	 * @return the name of the database source where data come from
	 */
	public String getDBSourceName() {
		return this.dbSourceName;
	}

	/**
	 * Returns the WHERE clause of this DataSource object.
	 *  
	 * @return the WHERE clause of this DataSource object
	 */
	public String getSQL() {
		return this.sql;
	}

	public void setSQL(String sql) {
		this.sql = sql;
	}

	/**
	 * Returns the SQL type (query or update) of this DataSource object.
	 * 
	 * @return the SQL type of this DataSource object
	 */
	public String getSQLType() {
		return this.sqlType;
	}

	/**
	 * Copies the vector into an array; every element must be a Parameter, or the cast throws
	 * ClassCastException.
	 */
	public void setParameters(Vector parms) {
		this.parameters = new Parameter[parms.size()];
		for (int i = 0; i < parms.size(); i++) {			
			parameters[i] = (Parameter) parms.get(i);
		}		
	}
	
	public Parameter[] getParameters() {
		return this.parameters;
	}

	public Vector getParameterNames() {
		Vector names = new Vector();

		// Before setParameters is called there is no array, so an empty vector is returned.
		if (parameters == null) {
			return names;
		}
		for (int i = 0; i < this.parameters.length; i++) {
			names.add(parameters[i].getName());
		}		
		return names;
	}

	/**
	 * Returns an enumeration of data bind items contained in this data source.
	 * 
	 * @return an enumeration of data bind items contained in this data source
	 */
	public Enumeration getDataBindItems() {
		return this.dataBindItems.elements();
	}

	/**
	 * Returns the data column of this data source given an index.
	 *  
	 * @param index	an index to the SQL columns to be retrieved.
	 * @return the data column at the given index
	 */
	public String getColumn(int index) {
		return (String) this.columns.get(index);
	}

	/**
	 * Returns the data bind item of this data source bind to the given data
	 * column.
	 * 
	 * @param columnName the name of the data column
	 * @return the data bind item bound to the given data column
	 */
	public DataBindItem getDataBindItem(String columnName) {
		// Keys are stored in lower case, so lookup ignores case; it returns null when no item is
		// bound.
		return (DataBindItem) this.dataBindItems.get(columnName.toLowerCase());
	}

	/**
	 * Add a data bind item to this data source. An item whose column is
	 * already bound is ignored.
	 * 
	 * @param item a data bind item
	 */
	public void addDataBindItem(DataBindItem item) {
		// The first item bound to a column wins; a later item with the same column in any case is
		// dropped.
		String itemName = item.getColumn().toLowerCase();
		
		if ((this.dataBindItems.containsKey(item.getColumn()) ||
		    this.dataBindItems.containsKey(itemName))) {
			return;
		} 
		this.dataBindItems.put(itemName, item);
	}
	
	/**
	 * Returns the data column type of this data bind item given the column name.
	 *  
	 * @param columnName	the name of the data column
	 * @return	the data column type of this data bind item
	 */
	public int getColumnType(String columnName) {
		// Throws NullPointerException when no item is bound to the column.
		return this.getDataBindItem(columnName).getType();
	}

	/**
	 * Returns the execution point of this object.
	 * 
	 * @return the execution point of this object
	 */
	public String getExecutionPoint() {
		return this.execution;
	}

	public void setExecutionPoint(String execPoint) {
		this.execution = execPoint;
	}

	/**
	 * Returns a list of strings containing SQL column names for this data source.
	 * 
	 * @return a list of strings containing SQL column names for this data source
	 */
	public List getColumnNames(){
		// The list itself is returned, so changes to it also change what createSQL builds.
		return this.columns;
	}

	public void setColumneNames(List columns) {
		this.columns = columns;
	}
	
	public int getColumnCount() {
		// setColumneNames may store null, so this returns 0 instead of throwing.
		if (this.columns != null) {
			return this.columns.size();
		}
		
		return 0;
	}
	
	/**
	 * Returns a list of strings containing SQL table names for this data source.
	 * 
	 * @return a list of strings containing SQL table names for this data source
	 */
	public List getTableNames() {
		return this.tables;
	}
	
	public void setTableNames(List tableNames) {
		this.tables = tableNames;
	}

	public int getTableCount() {
		return this.tables.size();
	}

	public int getBindedItemCount() {
		return this.dataBindItems.size();
	}
	
	/**
	 * Any SQL type other than QRY, UPD or IST, in any case, builds a delete statement. For
	 * example, columns [id,name], tables [emp] and sql "x where id=?" as QRY give "select id,name
	 * from emp where id=?".
	 */
	public String createSQL() {
		String sqlType = getSQLType();
		String sqlStr = "";
	
		if (sqlType.equalsIgnoreCase("QRY")) {
			List fieldNames = getColumnNames();
			sqlStr = "select";
			for (int i = 0; i < fieldNames.size(); i++) {
				String fieldName = (String) fieldNames.get(i);
				
				if (i == 0) {
					sqlStr += " " + fieldName;
				} else {
					sqlStr += "," + fieldName;
				}
			}
			List tableNames = this.getTableNames();
			sqlStr += " from ";
			for (int i = 0; i < tableNames.size(); i++) {
				if (i == 0) {
					sqlStr += tableNames.get(i);
				} else {
					sqlStr += "," + tableNames.get(i);
				}
			}

			// With no sql, the statement ends in " where " with nothing after it.
			if (this.sql == null || this.sql.equals("")) {
				sqlStr += " where ";
			} else {	
				// "where" is found in any case; if it is missing, nothing from sql is kept.
				int whereIndex = this.sql.toLowerCase().indexOf("where");
				
				if (whereIndex != -1) {
					sqlStr += " " + this.sql.substring(whereIndex);
				}
			}			
		} else if (sqlType.equalsIgnoreCase("UPD")) {
			List tableNames = this.getTableNames();
			List fieldNames = this.getColumnNames();

			// Update, insert and delete use only the first table and throw when the table list is
			// empty.
			sqlStr = "update " + tableNames.get(0) + " set ";
			for (int i = 0; i < fieldNames.size(); i++) {
				String fieldName = (String) fieldNames.get(i);
				
				if (i == 0) {
					sqlStr += " " + fieldName + "=?"; 
				} else {
					sqlStr += "," + fieldName + "=?"; 
				}
			}

			if (this.sql == null || this.sql.equals("")) {
				sqlStr += " where ";
			} else {	
				int whereIndex = this.sql.toLowerCase().indexOf("where");
				if (whereIndex != -1) {
					sqlStr += " " + this.sql.substring(whereIndex);
				}				
			}
		} else if (sqlType.equalsIgnoreCase("IST")) {
			List tableNames = this.getTableNames();
			List fieldNames = this.getColumnNames();

			sqlStr = "insert into " + tableNames.get(0) + "(";
			String values = " values(";
			for (int i = 0; i < fieldNames.size(); i++) {
				if (i == 0) {					
					sqlStr += fieldNames.get(i);
					values += "?";
				} else {
					sqlStr += "," + fieldNames.get(i);
					values += ",?";
				}					
			}
			sqlStr += ")" + values + ")";
		} else {
			List tableNames = this.getTableNames();
			
			sqlStr = "delete from " + tableNames.get(0) + " ";
			if (this.sql == null || this.sql.equals("")) {
				sqlStr += " where ";
			} else {	
				int whereIndex = this.sql.toLowerCase().indexOf("where");
				
				if (whereIndex != -1) {
					// No space is added here because the delete prefix already ends with one.
					sqlStr += this.sql.substring(whereIndex);
				}
			}
		}

		return sqlStr;
	}
}
