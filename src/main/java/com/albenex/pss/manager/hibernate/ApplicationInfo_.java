/*
 * Provides the JPA static metamodel for ApplicationInfo, which lets criteria queries refer to its
 * attributes in a type-checked way.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ApplicationInfo.class)
public abstract class ApplicationInfo_ extends HibernateEntity_ {
	/**
	 * These volatile fields stay null until the persistence provider fills them in at startup, so
	 * they must not be read before then.
	 */
	public static volatile SingularAttribute<ApplicationInfo, String> previousSchemaUpdatedByVersion;
	public static volatile SingularAttribute<ApplicationInfo, String> recentlyAccessedByVersion;
	public static volatile EntityType<ApplicationInfo> class_;
	public static volatile SingularAttribute<ApplicationInfo, String> previousSchemaHash;

	/**
	 * These strings match the entity's property names, not the column names declared in
	 * ApplicationInfo.
	 */
	public static final String PREVIOUS_SCHEMA_UPDATED_BY_VERSION = "previousSchemaUpdatedByVersion";
	public static final String RECENTLY_ACCESSED_BY_VERSION = "recentlyAccessedByVersion";
	public static final String PREVIOUS_SCHEMA_HASH = "previousSchemaHash";
}
