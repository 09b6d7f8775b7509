/*
 * Reads table and column metadata through a pooled JDBC connection and wraps it in the form API's
 * table and column objects. connect has to have set up the named pool before getDBTable,
 * getDBColumn or getAllTableNames borrow a connection by connectionID. Each of those methods hands
 * the connection back in its finally block and rethrows any failure as FormDBException. Table and
 * column lookups first fold names to the identifier case the database says it stores, then query
 * getTables, getColumns and getPrimaryKeys, flagging key columns on the built objects. On Oracle,
 * column comments come from user_col_comments instead of the JDBC REMARKS column.
 */
package com.neusoft.form.api;

import com.neusoft.unieap.connection.PoolManager;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

class FormDBMetaDataImpl implements FormDBMetaData{

    /**
     * Sets up a pool named by the unieap.connection.datasoucename property only when the pool
     * manager has none by that name, so repeat calls reuse the existing pool; any failure comes
     * back as FormDBException.
     */
    public void connect(Properties props) throws FormDBException{
        String poolName = props.getProperty("unieap.connection.datasoucename");
        try {
            if (!PoolManager.getInstance().containConnectionPool(poolName)){
                PoolManager.configConnectionPool(poolName,props);
            }
        } catch (Exception e) {
            throw new FormDBException(e);
        }
    }

    /**
     * Hands the connection back to the pool it was borrowed from under the same connectionID.
     */
    private void freeConnection(String connectionID,Connection con)throws SQLException{
        PoolManager.getInstance().freeConnection(connectionID, con);
    }

    /**
     * Builds a table object with its columns in getColumns order and primary keys flagged; types
     * is passed straight to getTables as its table-type filter.
     */
    public FormDBTable getDBTable(String connectionID,String shecma,String table_name,String[] types)throws FormDBException{
        Connection con = null;
        try {
            con = PoolManager.getInstance().getConnection(connectionID);
            DatabaseMetaData dbmd = con.getMetaData();
            // 按数据库存储标识符的大小写转换表名
            if (dbmd.storesLowerCaseIdentifiers()
                || dbmd.storesLowerCaseQuotedIdentifiers()) {
                // Example: a database that stores upper-case identifiers turns "emp" into "EMP" in
                // the next check, and one that reports neither case leaves the name as given.
                table_name = table_name.toLowerCase();
            }
            if (dbmd.storesUpperCaseIdentifiers()
                || dbmd.storesUpperCaseQuotedIdentifiers()) {
                table_name = table_name.toUpperCase();
            }
            // Only the first matching row is used; in the JDBC result column 3 is TABLE_NAME and
            // column 4 is TABLE_TYPE.
            ResultSet rs = dbmd.getTables(con.getCatalog(), shecma, table_name, types);
            FormDBTableImpl table = null;
            if (rs.next()) {
                table = new FormDBTableImpl(rs.getString(3), rs.getString(4));
            }
            rs.close();
            // An empty result reaches the caller as FormDBException through the catch below.
            if (table == null) {
                throw new Exception("No table");
            }
            // Maps column name to comment and is filled only on Oracle; a null comment is stored
            // as "" for the columns the query returns.
            Map cmts = new HashMap();
            // Oracle的列注释从user_col_comments中读取
            if ("Oracle".equalsIgnoreCase(dbmd.getDatabaseProductName())) {
                PreparedStatement pm = con.prepareStatement("select user_col_comments.COLUMN_NAME,user_col_comments.COMMENTS from user_col_comments,user_tab_columns where user_col_comments.table_name = user_tab_columns.TABLE_NAME and user_col_comments.COLUMN_NAME = user_tab_columns.COLUMN_NAME and user_col_comments.table_name = ?");
                // Upper-cased again because the Oracle dictionary holds unquoted table names in
                // upper case.
                pm.setString(1, table_name.toUpperCase());
                rs = pm.executeQuery();
                String cmt = "";
                while (rs.next()) {
                    cmt = rs.getString(2);
                    if (cmt == null) {
                        cmt = "";
                    }
                    cmts.put(rs.getString(1), cmt);
                }
                rs.close();
                pm.close();
            }


            // A null column pattern returns every column of the table.
            rs = dbmd.getColumns(con.getCatalog(), shecma, table_name, null);
            Vector columns = new Vector();


            boolean isnull = false;
            String nullStr = "NO";
            while (rs.next()) {
                // Column 18 is IS_NULLABLE; only "YES" counts as nullable, so "NO" and "" both
                // give false.
                nullStr = rs.getString(18);
                isnull = nullStr.equals("YES");

                if ("Oracle".equalsIgnoreCase(dbmd.getDatabaseProductName())) {
                    // On Oracle the comment is looked up in cmts by column name, while other
                    // databases use column 12, REMARKS; columns 3 to 7 are table name, column
                    // name, SQL type code, type name and size.
                    columns.add(new FormDBColumnImpl(rs.getString(3), rs.getString(4), rs.getInt(5), rs.getString(6), rs.getInt(7), (String) cmts.get(rs.getString(4)), isnull));
                } else {
                    columns.add(new FormDBColumnImpl(rs.getString(3), rs.getString(4), rs.getInt(5), rs.getString(6), rs.getInt(7), rs.getString(12), isnull));
                }


            }
            rs.close();
            // For each primary-key row, column 4 (COLUMN_NAME) is compared case-insensitively with
            // the built columns and the first match is flagged.
            rs = dbmd.getPrimaryKeys(con.getCatalog(), shecma, table_name);
            while (rs.next()) {
                for (int i = 0; i < columns.size(); i++) {
                    FormDBColumn column = (FormDBColumn) columns.get(i);
                    if (rs.getString(4).equalsIgnoreCase(column.getColumnName())) {
                        ((FormDBColumnImpl) column).setPrimaryKey(true);
                        break;
                    }
                }
            }
            rs.close();
            // Copies the columns into the table and builds its name index.
            table.setColumns(columns);
            return table;
        } catch (Exception e) {
            throw new FormDBException(e);
        } finally {
            try {
                if (con != null) {
                    freeConnection(connectionID,con);
                }
            } catch (SQLException e) {
                throw new FormDBException(e);
            }
        }
    }

    /**
     * Returns one column's metadata, or null when getColumns finds no such column.
     */
    public FormDBColumn getDBColumn(String connectionID,String shecma,String table_name,String columnName)throws FormDBException{
        Connection con = null;
        try {
            con = PoolManager.getInstance().getConnection(connectionID);
            FormDBColumnImpl column = null;
            DatabaseMetaData dbmd = con.getMetaData();

            //alias Name
            String aliasName = "";
            //Oracle数据库特殊处理，
            if ("Oracle".equalsIgnoreCase(dbmd.getDatabaseProductName())) {
                // The query filters by table only and just its first row is read, so aliasName
                // holds that row's comment; on other databases it stays "".
                PreparedStatement pm = con.prepareStatement("select user_col_comments.COMMENTS as aliasName from user_col_comments,user_tab_columns where user_col_comments.table_name = user_tab_columns.TABLE_NAME and user_col_comments.COLUMN_NAME = user_tab_columns.COLUMN_NAME and user_col_comments.table_name = ?");
                pm.setString(1, table_name);
                ResultSet rs = pm.executeQuery();
                if (rs.next()) {
                    aliasName = rs.getString(1);
                }
                rs.close();
                pm.close();
            }
            // 按数据库存储标识符的大小写转换表名和字段名
            if (dbmd.storesLowerCaseIdentifiers()
                || dbmd.storesLowerCaseQuotedIdentifiers()) {
                table_name = table_name.toLowerCase();
                columnName = columnName.toLowerCase();
            }
            if (dbmd.storesUpperCaseIdentifiers()
                || dbmd.storesUpperCaseQuotedIdentifiers()) {
                table_name = table_name.toUpperCase();
                columnName = columnName.toUpperCase();
            }
            // Only the first matching row is read.
            ResultSet rs = dbmd.getColumns(con.getCatalog(), shecma, table_name, columnName);

            boolean isnull = false;
            String nullStr = "";
            if (rs.next()) {
                nullStr = rs.getString(18);
                if (nullStr.equals("YES")) {
                    isnull = true;
                }
                column = new FormDBColumnImpl(rs.getString(3), rs.getString(4), rs.getInt(5), rs.getString(6), rs.getInt(7), aliasName, isnull);
            }
            rs.close();

            rs = dbmd.getPrimaryKeys(con.getCatalog(), shecma, table_name);
            // Stops at the first key row whose name matches; the null check skips the scan when no
            // column was found.
            while (column != null && rs.next()) {
                if (rs.getString(4).equalsIgnoreCase(column.getColumnName())) {
                    column.setPrimaryKey(true);
                    break;
                }
            }
            rs.close();
            return column;
        } catch (Exception e) {
            throw new FormDBException(e);
        } finally {
            try {
                if (con != null) {
                    freeConnection(connectionID,con);
                }
            } catch (SQLException e) {
                throw new FormDBException(e);
            }
        }
    }

    /**
     * Holds a table's columns in order plus a map from lower-cased name to index, so lookups
     * ignore case.
     */
    class FormDBTableImpl implements FormDBTable{
        String tableName = "";
        String tableType = "TABLE";
        Vector columns = new Vector();
        /**
         * Maps each lower-cased column name to that column's position in columns.
         */
        Hashtable names = new Hashtable();

        public FormDBTableImpl(String tableName,String tableType){
            this.tableName = tableName;
            this.tableType = tableType;
        }
        public String getTableName(){
            return tableName;
        }
        public String getTableType(){
            return tableType;
        }
        public Enumeration getColumns(){
            return columns.elements();
        }

        /**
         * Example: if setColumns stored "EMP_NO" at index 0, getColumn("Emp_No") looks up "emp_no"
         * and returns columns.get(0); unknown names give null.
         */
        public FormDBColumn getColumn(String name){
            if(columns != null){
                Object index = names.get(name.toLowerCase());
                if(index != null)
                    return (FormDBColumn)columns.get(((Integer)index).intValue());
            }
            return null;
        }

        public void setColumns(Vector columns){
            this.columns.clear();
            this.columns.addAll(columns);
            for(int i=0;i<columns.size();i++){
                FormDBColumn column = (FormDBColumn)columns.get(i);
                // When two names differ only by case, the later index replaces the earlier one.
                names.put(column.getColumnName().toLowerCase(),new Integer(i));
            }
        }

        public String toString(){
            return "table name:" + tableName;
        }

    }
    /**
     * Column metadata as read from getColumns, with the key flag set afterwards from
     * getPrimaryKeys.
     */
    class FormDBColumnImpl implements FormDBColumn{
        /**
         * Starts false and becomes true only through setPrimaryKey.
         */
        boolean iskey = false;

        String columnName = "";
        String tableName = "";
        int dataType;
        String typeName = "";
        int columnSize;
        /**
         * True when IS_NULLABLE was "YES".
         */
        private boolean isnull = false;
        String comments = "";
        public FormDBColumnImpl(String tableName,String columnName,int dataType,String typeName,int columnSize,String comments,boolean isnull){
            this.columnName = columnName;
            this.tableName = tableName;
            this.dataType = dataType;
            this.typeName = typeName;
            this.columnSize = columnSize;
            this.comments = comments;
            this.isnull = isnull;
        }
        public String getColumnName(){
            return columnName;
        }
        public  String getTableName(){
            return tableName;
        }
        public  int getDataType(){
            return dataType;
        }
        public  String getTypeName(){
            return typeName;
        }
        public  int getColumnSize(){
            return columnSize;
        }
        public boolean isNull(){
            return isnull;
        }
        public boolean isPrimaryKey(){
            return iskey;
        }
        public void setPrimaryKey(boolean primaryKey){
            this.iskey = primaryKey;
        }
        public String getComments(){
            return comments;
        }

    }




    /**
     * Lists the names of every table of the single given type in the schema, using "%" as the
     * table pattern.
     */
    public List getAllTableNames(String connectionID,String shecma,String type)throws FormDBException{
        List tableNames = new ArrayList();
        Connection con = null;
        try {
            if(connectionID != null && connectionID != ""){
                con = PoolManager.getInstance().getConnection(connectionID);
            }
            DatabaseMetaData dbmd = con.getMetaData();
            String[] types = {type};
            ResultSet rs= dbmd.getTables(con.getCatalog(),shecma,"%",types);
            while (rs.next()) {
                tableNames.add(rs.getString(3));
            }
            rs.close();
        } catch (Exception e) {
            throw new FormDBException(e);
        } finally {
            try {
                if (con != null) {
                    freeConnection(connectionID,con);
                }
            } catch (SQLException e) {
                throw new FormDBException(e);
            }
        }
        return tableNames;
    }
    /**
     * Returns the table name unchanged.
     */
    public String getTableConvertName(String connectionID,String shecma,String table) {
        return table;
    }

    /**
     * Returns the column name unchanged.
     */
    public String getColumnConvertName(String connectionID,String shecma,String table,String column) {
        return column;
    }

    /**
     * Has no body; each query method already returns its connection in its finally block.
     */
    public void release() {

    }
}
