/*
 * Supplies a new Hibernate Session when an outermost context first needs one.
 */
package com.albenex.pss.database.hibernate;

import org.hibernate.Session;

public interface HibernateSessionProvider {
	public Session openSession();
}
