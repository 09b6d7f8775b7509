/*
 * Stand-in for the platform's transaction manager interface, which cannot be had: a transaction
 * bound to the current thread, with one connection per data source.
 */
package com.neusoft.unieap.transaction;

import java.sql.Connection;

import com.neusoft.unieap.transaction.exception.TransactionException;

public interface ITransactionManager {

	public void begin() throws TransactionException;

	public void commit() throws TransactionException;

	public void rollback() throws TransactionException;

	public Connection getConnectionForDataSource(String dsName) throws TransactionException;
}
