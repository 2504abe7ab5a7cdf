/*
 * JPA static metamodel for SerializableReplicatableHibernateEntity. The provider fills the
 * volatile attribute fields at startup, so criteria queries can name id and version with type
 * checks.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.database.hibernate.SerializableHibernateEntityBase_;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(SerializableReplicatableHibernateEntity.class)
public abstract class SerializableReplicatableHibernateEntity_ extends SerializableHibernateEntityBase_ {
	
	public static volatile SingularAttribute<SerializableReplicatableHibernateEntity, Long> id;
	public static volatile MappedSuperclassType<SerializableReplicatableHibernateEntity> class_;
	public static volatile SingularAttribute<SerializableReplicatableHibernateEntity, Long> version;
	
	/**
	 * Plain attribute names, for APIs that take the name as a string.
	 */
	public static final String ID = "id";
	public static final String VERSION = "version";

}
