/*
 * JPA static metamodel holder for HibernateEntityBase. The persistence provider fills class_ when
 * it initializes the metamodel.
 */
package com.albenex.pss.database.hibernate;

import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(HibernateEntityBase.class)
public abstract class HibernateEntityBase_ {
	public static volatile MappedSuperclassType<HibernateEntityBase> class_;

}
