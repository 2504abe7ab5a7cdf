/*
 * Lists AuditEntry's persistent attributes with their Java types for criteria queries; each stays
 * null until the persistence provider sets it. Some affected objects are held as entity references
 * (users, device, base stations) and others only as text keys (video URN and incident, job and
 * report signatures).
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity_;
import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.ListAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;
import java.util.Date;

/**
 * JPA static metamodel for AuditEntry, filled by the provider at startup.
 */
@StaticMetamodel(AuditEntry.class)
public abstract class AuditEntry_ extends SerializableReplicatableHibernateEntity_ {
	public static volatile SingularAttribute<AuditEntry, Date> timestamp;
	public static volatile SingularAttribute<AuditEntry, AuditEntry.EventType> eventType;
	public static volatile SingularAttribute<AuditEntry, String> text;
	public static volatile SingularAttribute<AuditEntry, AuditUser> user;
	public static volatile SingularAttribute<AuditEntry, AuditUser> affectedUser;
	public static volatile SingularAttribute<AuditEntry, AuditUser> oldAffectedUser;
	public static volatile SingularAttribute<AuditEntry, String> client;
	public static volatile SingularAttribute<AuditEntry, Basestation> basestation;
	/**
	 * A string, not an entity reference, so a query matches it by text rather than by a join.
	 */
	public static volatile SingularAttribute<AuditEntry, String> affectedVideoFileUrn;
	/**
	 * An incident is identified by this base station together with the signature below.
	 */
	public static volatile SingularAttribute<AuditEntry, Basestation> affectedIncidentBasestation;
	public static volatile SingularAttribute<AuditEntry, String> affectedIncidentSignature;
	public static volatile SingularAttribute<AuditEntry, String> affectedImportExportJobSignature;
	public static volatile SingularAttribute<AuditEntry, Device> affectedDevice;
	public static volatile SingularAttribute<AuditEntry, String> affectedReportJobSignature;
	public static volatile SingularAttribute<AuditEntry, Digest.DigestType> digestType;
	/**
	 * The digest is kept as its type plus raw bytes.
	 */
	public static volatile SingularAttribute<AuditEntry, byte[]> digestBytes;
	public static volatile SingularAttribute<AuditEntry, AuditLocation> location;
	/**
	 * A list attribute, so criteria queries reach the translations through a join.
	 */
	public static volatile ListAttribute<AuditEntry, AuditLogTranslation> auditLogTranslations;
	public static volatile EntityType<AuditEntry> class_;
}

