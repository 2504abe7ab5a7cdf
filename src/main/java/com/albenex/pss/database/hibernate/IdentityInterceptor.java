/*
 * Hibernate interceptor that passes persisted ids to HibernateEntityBase entities, records the
 * highest id seen, and lets those entities report their own transient state.
 */
package com.albenex.pss.database.hibernate;

import java.util.concurrent.atomic.AtomicLong;

import org.hibernate.Interceptor;
import org.hibernate.type.Type;

public class IdentityInterceptor implements Interceptor {

	/**
	 * High-water mark of persisted ids; it starts at 0 and only increases.
	 */
	private final AtomicLong maxId = new AtomicLong();
	
	public boolean onPersist(Object entity, Object id, Object[] state, String[] propertyNames, Type[] types) {
		if(entity instanceof HibernateEntityBase) {
			// Assumes the id is a Long; any other id type fails this cast.
			Long idLong = (Long)id;
			((HibernateEntityBase)entity).databaseIdAssigned(idLong);
			long max;
			long idlong = idLong;
			// Raise maxId to idlong unless another thread already set a higher value
			while((max=maxId.get()) < idlong && !maxId.compareAndSet(max, idlong)) {
			}
		}
		return false;
	}
	
	@Override
	public Boolean isTransient(Object entity) {
		if(entity instanceof HibernateEntityBase) {
			return ((HibernateEntityBase)entity).isTransient();
		}
		// Other entities fall back to the interface's default answer.
		return Interceptor.super.isTransient(entity);
	}

	public long getMaxId() {
		return maxId.get();
	}
}
