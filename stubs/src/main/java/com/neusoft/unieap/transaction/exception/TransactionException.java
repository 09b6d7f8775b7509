package com.neusoft.unieap.transaction.exception;

/**
 * Stand-in for the platform's transaction exception: a failure to begin, use, commit or roll
 * back a transaction.
 */
public class TransactionException extends Exception {

	public TransactionException(String message) {
		super(message);
	}

	public TransactionException(Throwable cause) {
		super(cause);
	}
}
