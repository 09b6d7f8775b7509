/*
 * Stand-in for the platform's transaction manager factory, which cannot be had. Every name gives
 * the same manager: a transaction bound to the current thread, holding one connection per data
 * source taken from PoolManager with autocommit off. A begin inside an open transaction joins it:
 * its commit only leaves the nesting level, and the outermost commit commits and frees the
 * connections. A rollback at any level rolls back and frees them at once; the transaction then
 * takes no more connections, and the enclosing commit or rollback only leaves its level. Other
 * stand-ins take part through runAtCommit (the workflow stand-in's changes).
 */
package com.neusoft.unieap.transaction;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.neusoft.unieap.connection.PoolManager;
import com.neusoft.unieap.transaction.exception.TransactionException;

public class TransactionManagerAdaptor {

	private static ITransactionManager manager = new ThreadTransactionManager();

	public static ITransactionManager getTransactionManager(String name) {
		return manager;
	}

	/**
	 * For the other stand-ins that take part in the thread's transaction: while the current thread
	 * has an open transaction, the task is kept and run after its outermost commit has committed
	 * the connections, and dropped when the transaction rolls back or its commit fails. Returns
	 * false, keeping nothing, when the thread has no open transaction.
	 */
	public static boolean runAtCommit(Runnable task) {
		Transaction tx = (Transaction) ((ThreadTransactionManager) manager).current.get();
		if (tx == null) {
			return false;
		}
		tx.tasks.add(task);
		return true;
	}

	private static class Transaction {
		int depth;

		boolean rolledBack;

		Map connections = new HashMap();

		List tasks = new ArrayList();
	}

	private static class ThreadTransactionManager implements ITransactionManager {

		private ThreadLocal current = new ThreadLocal();

		public void begin() throws TransactionException {
			Transaction tx = (Transaction) current.get();
			if (tx == null) {
				tx = new Transaction();
				current.set(tx);
			}
			tx.depth++;
		}

		public Connection getConnectionForDataSource(String dsName) throws TransactionException {
			Transaction tx = (Transaction) current.get();
			if (tx == null || tx.rolledBack) {
				throw new TransactionException(tx == null ? "no transaction begun" : "transaction rolled back");
			}
			Connection con = (Connection) tx.connections.get(dsName);
			if (con == null) {
				try {
					con = PoolManager.getInstance().getConnection(dsName);
					tx.connections.put(dsName, con);
					con.setAutoCommit(false);
				} catch (Exception e) {
					throw new TransactionException(e);
				}
			}
			return con;
		}

		public void commit() throws TransactionException {
			Transaction tx = (Transaction) current.get();
			if (tx == null) {
				throw new TransactionException("no transaction begun");
			}
			if (--tx.depth > 0) {
				return;
			}
			current.set(null);
			end(tx, true);
			for (int i = 0; !tx.rolledBack && i < tx.tasks.size(); i++) {
				((Runnable) tx.tasks.get(i)).run();
			}
		}

		public void rollback() throws TransactionException {
			Transaction tx = (Transaction) current.get();
			if (tx == null) {
				return;
			}
			if (--tx.depth == 0) {
				current.set(null);
			}
			tx.rolledBack = true;
			end(tx, false);
		}

		/**
		 * Commits (or rolls back) every connection of the transaction and frees them all. When a
		 * commit fails, the connections not yet committed are rolled back.
		 */
		private void end(Transaction tx, boolean commit) throws TransactionException {
			SQLException failure = null;
			Iterator it = tx.connections.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry) it.next();
				Connection con = (Connection) entry.getValue();
				try {
					if (commit && failure == null) {
						con.commit();
					} else {
						con.rollback();
					}
				} catch (SQLException e) {
					if (failure == null) {
						failure = e;
					}
				}
				try {
					PoolManager.getInstance().freeConnection((String) entry.getKey(), con);
				} catch (SQLException e) {
					if (failure == null) {
						failure = e;
					}
				}
			}
			tx.connections.clear();
			if (failure != null) {
				throw new TransactionException(failure);
			}
		}
	}
}
