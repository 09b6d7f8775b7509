/*
 * Stand-in for a work item of the workflow engine (what NWSession.getWorkItem returns), which
 * cannot be had; the type name is this stand-in's own. An in-memory work item: its variables by
 * name and whether it is completed. A completed work item is closed: its variables can no longer
 * be changed and it cannot be completed again. Changes made while the thread has an open
 * transaction of the transaction stand-in take effect at its commit and are dropped at its rollback.
 */
package com.neusoft.uniflow.api;

import java.util.Hashtable;

import com.neusoft.unieap.transaction.TransactionManagerAdaptor;

public class NWWorkItem {

	private String id;

	/**
	 * 流程变量：变量名 -> 值
	 */
	private Hashtable variables = new Hashtable();

	private boolean completed = false;

	NWWorkItem(String id) {
		this.id = id;
	}

	/**
	 * The variable's value, or null when the work item has no such variable.
	 */
	public synchronized Object getVariable(String name) {
		return variables.get(name);
	}

	/**
	 * Sets a variable; a null value removes it. Refused once the work item is completed.
	 */
	public synchronized void setVariable(final String name, final Object value) throws Exception {
		if (completed) {
			throw new Exception("work item completed: " + id);
		}
		change(new Runnable() {
			public void run() {
				putVariable(name, value);
			}
		});
	}

	private synchronized void putVariable(String name, Object value) {
		if (value == null) {
			variables.remove(name);
		} else {
			variables.put(name, value);
		}
	}

	public synchronized boolean isCompleted() {
		return completed;
	}

	/**
	 * Completes the work item. The in-memory engine has no following activities to start, so the
	 * flag asks for nothing more. Refused when the work item is already completed.
	 */
	public synchronized void doComplete(boolean b) throws Exception {
		if (completed) {
			throw new Exception("work item already completed: " + id);
		}
		change(new Runnable() {
			public void run() {
				complete();
			}
		});
	}

	/**
	 * Applies a change at the commit of the thread's open transaction, or at once when there is none.
	 */
	private static void change(Runnable change) {
		if (!TransactionManagerAdaptor.runAtCommit(change)) {
			change.run();
		}
	}

	private synchronized void complete() {
		completed = true;
	}
}
