/*
 * Another application server already holds the database's application mutex.
 */
package com.albenex.pss.manager.hibernate;

public class AppMutexAlreadyLockedException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String holder;

	/** holder describes who holds the mutex. */
	public AppMutexAlreadyLockedException(String holder) {
		super("The database is in use by " + holder);
		this.holder = holder;
	}

	public String getHolder() {
		return holder;
	}
}
