/*
 * Supplies the entity classes, join-entity classes and auxiliary database objects that
 * HibernateConfiguration registers when it is built.
 */
package com.albenex.pss.database.hibernate;

import java.util.Set;

import org.hibernate.boot.model.relational.AuxiliaryDatabaseObject;

public interface DatabaseEntityRegistry {
  public Set<Class<? extends HibernateEntityBase>> getEntities();

  public Set<Class<? extends HibernateJoinEntity>> getJoins();

  public Set<AuxiliaryDatabaseObject> getAuxiliaries();
}
