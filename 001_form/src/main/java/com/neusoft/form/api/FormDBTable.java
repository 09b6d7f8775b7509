/*
 * Read-only view of a table: its name, a column lookup by name, and an enumeration of all its
 * columns.
 */
package com.neusoft.form.api;

import java.util.Enumeration;

public interface FormDBTable {
    public String getTableName();
    public FormDBColumn getColumn(String name);
    public Enumeration getColumns();
}
