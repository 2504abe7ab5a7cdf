/*
 * JPA static metamodel for SystemEvent: at startup the persistence provider fills the volatile
 * attribute fields so criteria queries can refer to its properties with their types, and the
 * string constants hold the same property names for string-based queries.
 */
package com.albenex.pss.manager.model.event;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(SystemEvent.class)
@SuppressWarnings("unused")
public abstract class SystemEvent_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<SystemEvent, SystemEventName> name;
	public static volatile SingularAttribute<SystemEvent, Instant> created;
	public static volatile SingularAttribute<SystemEvent, String> payload;

	public static volatile EntityType<SystemEvent> class_;

	public static final String NAME = "name";
	public static final String CREATED = "created";
	public static final String PAYLOAD = "payload";

}
