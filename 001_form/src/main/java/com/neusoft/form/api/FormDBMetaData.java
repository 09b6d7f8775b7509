package com.neusoft.form.api;

import java.util.List;

/**
 * Reads table and column structure through pooled connections named by connectionID.
 */
public interface FormDBMetaData {

    /**
     * 返回表的详细结构
     * @param table_name 表名
     * @param types 表的类型："TABLE", "VIEW"等类型
     * @throws FormDBException
     */
    public FormDBTable getDBTable(String connectionID,String shecma,String table_name,String[] types)throws FormDBException;

    /**
     * 返回所有table的名字
     * @param connectionID 数据库连接ID名字
     * @param shecma 模式，国际上叫模式，国内叫做用户
     * @param types Table时的类型是"TABLE"
     * @throws FormDBException
     */
    public List getAllTableNames(String connectionID,String shecma,String types)throws FormDBException;

    /**
     * 返回指定表的某个字段，如果没有返回null
     */
    public FormDBColumn getDBColumn(String connectionID,String shecma,String table_name,String columnName)throws FormDBException;

    /**
     * 获得table表的转换名字
     * @param connectionID 数据库连接ID名字
     * @param shecma 模式，国际上叫模式，国内叫做用户
     * @param table 表的名字
     */
    public String getTableConvertName(String connectionID,String shecma,String table)throws FormDBException;

    /**
     * 获得column的转换名字
     * @param connectionID 数据库连接ID名字
     * @param shecma shecma 模式，国际上叫模式，国内叫做用户
     * @param table 表的名字
     * @param column 字段的名字
     */
    public String getColumnConvertName(String connectionID,String shecma,String table,String column)throws FormDBException;

    /**
     * The implementation does nothing here, because each call returns its connection before it
     * ends.
     */
    public void release();
}
