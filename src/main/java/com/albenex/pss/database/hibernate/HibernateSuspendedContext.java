/*
 * Restores a suspended context. close declares no checked exception, so try-with-resources needs
 * no catch.
 */
package com.albenex.pss.database.hibernate;

public interface HibernateSuspendedContext extends AutoCloseable {
	@Override void close();
}
