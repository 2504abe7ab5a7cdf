/*
 * Static JPA metamodel for HibernateEntity, exposing its id and version attributes for type-safe
 * criteria queries.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.HibernateEntity;
import com.albenex.pss.database.hibernate.SerializableHibernateEntityBase_;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(HibernateEntity.class)
public abstract class HibernateEntity_ extends SerializableHibernateEntityBase_ {

	/**
	 * These stay null until the persistence provider fills them in at startup.
	 */
	public static volatile SingularAttribute<HibernateEntity, Long> id;
	public static volatile MappedSuperclassType<HibernateEntity> class_;
	public static volatile SingularAttribute<HibernateEntity, Long> version;

	/**
	 * The string constants are usable before the metamodel is populated.
	 */
	public static final String ID = "id";
	public static final String VERSION = "version";

}
