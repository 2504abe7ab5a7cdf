/*
 * Lets criteria queries name DashboardMessage's two timestamps as typed attributes instead of
 * strings. These fields stay null until the persistence provider has started and filled them.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;
import java.util.Date;

/**
 * JPA static metamodel for DashboardMessage, filled by the provider at startup.
 */
@StaticMetamodel(DashboardMessage.class)
public abstract class DashboardMessage_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<DashboardMessage, Date> creationTimeStamp;
	public static volatile SingularAttribute<DashboardMessage, Date> deletionTimeStamp;
	public static volatile EntityType<DashboardMessage> class_;
}

