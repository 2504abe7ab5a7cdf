/*
 * Unchecked exception raised when thread-bound session contexts are missing or closed out of
 * order.
 */
package com.albenex.pss.database.hibernate;

public class HibernateSessionException extends RuntimeException {
	private static final long serialVersionUID = 5172149110029397029L;

	public HibernateSessionException(String message) {
		super(message);
	}
}
