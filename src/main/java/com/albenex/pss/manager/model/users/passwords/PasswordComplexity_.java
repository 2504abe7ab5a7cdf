/*
 * Gives typed handles and plain string names for the two Boolean attributes of PasswordComplexity,
 * for criteria queries.
 */
package com.albenex.pss.manager.model.users.passwords;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA static metamodel for PasswordComplexity, filled by the provider at startup.
 */
@StaticMetamodel(PasswordComplexity.class)
public abstract class PasswordComplexity_ extends SerializableHibernateEntity_ {
	/**
	 * Null until the persistence provider fills the metamodel; volatile so values it sets are seen
	 * by other threads.
	 */
	public static volatile SingularAttribute<PasswordComplexity, Boolean> alternate;
	public static volatile SingularAttribute<PasswordComplexity, Boolean> enabled;
	public static volatile EntityType<PasswordComplexity> class_;

	/**
	 * Must match the attribute names; usable before the metamodel is filled, such as in string
	 * paths.
	 */
	public static final String ALTERNATE = "alternate";
	public static final String ENABLED = "enabled";
}
