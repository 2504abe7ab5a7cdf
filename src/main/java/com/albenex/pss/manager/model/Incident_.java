/*
 * Typed attribute handles for criteria queries on Incident, assigned by the JPA provider at
 * startup. Each field's name must match a persistent property of Incident, and the fields
 * inherited from SerializableReplicatableHibernateEntity_ cover the base class's properties.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

/**
 * JPA static metamodel for Incident, filled by the provider at startup.
 */
@StaticMetamodel(Incident.class)
public abstract class Incident_ extends SerializableReplicatableHibernateEntity_ {
	public static volatile SingularAttribute<Incident, String> signature;
	public static volatile SingularAttribute<Incident, Basestation> basestation;
	public static volatile SingularAttribute<Incident, PssUserOrGroup> owner;
	public static volatile SingularAttribute<Incident, Date> creationTimeStamp;
	public static volatile SingularAttribute<Incident, Date> editTimeStamp;
	public static volatile SingularAttribute<Incident, Date> deletionTimeStamp;
	public static volatile SingularAttribute<Incident, Basestation> sourceBasestation;
	public static volatile SingularAttribute<Incident, IncidentSyncState> syncState;
	public static volatile SingularAttribute<Incident, IncidentControlState> controlState;
	/**
	 * Points from Incident to Incident, so a query can join an incident to its parent.
	 */
	public static volatile SingularAttribute<Incident, Incident> parentIncident;
	/**
	 * A ListAttribute for the incident's ordered clips, which the incident maps through
	 * incident_id and idx.
	 */
	public static volatile ListAttribute<Incident, IncidentVideoClip> clips;
	public static volatile EntityType<Incident> class_;
}
