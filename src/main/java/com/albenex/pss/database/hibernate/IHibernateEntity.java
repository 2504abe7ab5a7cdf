/*
 * Contract for entities exposing a Long identifier with a setter.
 */
package com.albenex.pss.database.hibernate;

public interface IHibernateEntity {
	public Long getId();
	public void setId(Long id);
}
