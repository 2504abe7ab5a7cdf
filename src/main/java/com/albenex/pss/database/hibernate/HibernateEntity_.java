/*
 * Static metamodel for HibernateEntity. It gives typed id and version attributes for criteria
 * queries and their names as string constants, and the provider populates the volatile fields at
 * startup.
 */
package com.albenex.pss.database.hibernate;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(HibernateEntity.class)
public abstract class HibernateEntity_ extends SerializableHibernateEntityBase_ {

  public static volatile SingularAttribute<HibernateEntity, Long> id;
  public static volatile MappedSuperclassType<HibernateEntity> class_;
  public static volatile SingularAttribute<HibernateEntity, Long> version;
  public static final String ID = "id";
  public static final String VERSION = "version";

}
