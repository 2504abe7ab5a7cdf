/*
 * Static JPA metamodel for SerializableHibernateEntity, which adds typed id and version attributes
 * to the inherited base metamodel. The provider fills the volatile fields at startup.
 */
package com.albenex.pss.database.hibernate;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

/**
 * JPA Static metamodel for the SerializableHibernateEntity class.
 */
@StaticMetamodel(SerializableHibernateEntity.class)
public abstract class SerializableHibernateEntity_ extends SerializableHibernateEntityBase_
{
  /**
   * Plain attribute names, available before the provider has set the typed attributes and usable
   * in string-based queries.
   */
  public static final String ID = "id";
  public static final String VERSION = "version";

  public static volatile SingularAttribute<SerializableHibernateEntity, Long> id;
  public static volatile MappedSuperclassType<SerializableHibernateEntity> class_;
  public static volatile SingularAttribute<SerializableHibernateEntity, Long> version;
}
