/*
 * Static JPA metamodel for SerializableHibernateEntityBase. The persistence provider sets the
 * volatile class_ field when the persistence unit starts, so it is null before then.
 */
package com.albenex.pss.database.hibernate;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA Static metamodel for the SerializableHibernateEntityBase class.
 */
@StaticMetamodel(SerializableHibernateEntityBase.class)
public abstract class SerializableHibernateEntityBase_ extends HibernateEntityBase_
{
  public static volatile MappedSuperclassType<SerializableHibernateEntityBase> class_;
}
