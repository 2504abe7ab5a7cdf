/*
 * Checked exception raised when a connection pool cannot be created or closed; its constructor is
 * package-private, so only this package can throw it.
 */
package com.albenex.pss.manager.db.connection;

public final class DatabaseConnectionException extends Exception
{
	private static final long serialVersionUID = -4546991565884436207L;

	DatabaseConnectionException(final String message, final Throwable cause)
	{
		super(message, cause);
	}

}
