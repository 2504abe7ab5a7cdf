/*
 * Typed handles for the Basestation attributes that criteria queries filter and sort on: identity
 * (random id, UUID, serial number), flags, display name and type, first and last seen times,
 * connection, software version and location.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;
import java.util.Date;

/**
 * JPA static metamodel for Basestation, filled by the provider at startup.
 */
@StaticMetamodel(Basestation.class)
public abstract class Basestation_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<Basestation, Integer> randomId;
	public static volatile SingularAttribute<Basestation, String> uuid;
	public static volatile SingularAttribute<Basestation, Boolean> local;
	public static volatile SingularAttribute<Basestation, Boolean> wrongUuid;
	public static volatile SingularAttribute<Basestation, String> displayName;
	/**
	 * Compared against BasestationType constants, since the column holds their ordinals.
	 */
	public static volatile SingularAttribute<Basestation, BasestationType> basestationType;
	public static volatile SingularAttribute<Basestation, String> serialNumber;
	/**
	 * Both seen times are java.util.Date, so range predicates on them take Date values.
	 */
	public static volatile SingularAttribute<Basestation, Date> firstSeenTime;
	public static volatile SingularAttribute<Basestation, Date> lastSeenTime;
	public static volatile SingularAttribute<Basestation, Boolean> connected;
	public static volatile SingularAttribute<Basestation, String> softwareVersion;
	/**
	 * A reference to AuditLocation, so queries can join through it.
	 */
	public static volatile SingularAttribute<Basestation, AuditLocation> location;
	public static volatile EntityType<Basestation> class_;
}

