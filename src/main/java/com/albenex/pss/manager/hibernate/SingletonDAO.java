/*
 * DAO base for tables that hold at most one row. Every lookup ignores keys, and save is guarded
 * against a second insert.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.database.hibernate.HibernateEntityBase;

import jakarta.persistence.LockModeType;

public abstract class SingletonDAO<E extends HibernateEntityBase> extends DAO<E> {

	protected SingletonDAO(Class<E> entityClass, DataSourceIdentity identity) {
		super(entityClass, identity);
	}

	/** A singleton DAO of the core database. */
	protected SingletonDAO(Class<E> entityClass) {
		super(entityClass);
	}

	@Override
	public void save(E entity) {
		// Checked only when the JVM runs with assertions on; otherwise a second row can be saved.
		assert !exists();
		super.save(entity);
	}

	public E load() {
		// The criteria adds no predicates, so the unique lookup runs over the whole table.
		return findUniqueByCriteria(buildCriteriaQuery((b, q, r, p) -> {}));
	}

	public E loadLocked() {
		// Takes a pessimistic write lock, so other writers wait until the current transaction
		// ends.
		return findUniqueByCriteria(buildCriteriaQuery((b, q, r, p) -> {}), LockModeType.PESSIMISTIC_WRITE);
	}

	public boolean exists() {
		return countByCriteria() > 0;
	}

}
