package com.neusoft.form.pool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * JDBC数据库连接池对外提供的接口.
 * 
 * 
 */
public interface ConnectionPool {

	/**
	 * Gets a usable connection from the pool.
	 * 
	 * @return a usable connection from the pool.
	 * @throws Exception
	 *             if there was an error and a connection cannot be created.
	 */
	public Connection getConnection() throws Exception;

	/**
	 * Frees a connection back to the pool which may then reuse the connection.
	 * If the connection was not created by this pool, a SQLException should be
	 * thrown.
	 * 
	 * @param con
	 *            the connection to free for reuse.
	 * @throws SQLException
	 *             if the connection was not created by this pool.
	 */
	public void freeConnection(Connection con) throws SQLException;

	/**
	 * Destroys the connection pool.
	 */
	public void destory();

}
