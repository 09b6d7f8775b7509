/*
 * Stand-in for the platform's transaction exception, which cannot be had: a failure to begin, use,
 * commit or roll back a transaction.
 */
package com.neusoft.unieap.transaction.exception;

public class TransactionException extends Exception {

	public TransactionException(String message) {
		super(message);
	}

	public TransactionException(Throwable cause) {
		super(cause);
	}
}
