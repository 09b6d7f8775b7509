/*
 * Read-only view of one database column: name, owning table, JDBC type code, type name, size,
 * nullability, key flag and comment.
 */
package com.neusoft.form.api;

public interface FormDBColumn {
    public String getColumnName();
    public  String getTableName();
    public  int getDataType();
    public  String getTypeName();
    public  int getColumnSize();
    public boolean isNull();
    public boolean isPrimaryKey();
    public String getComments();
}
