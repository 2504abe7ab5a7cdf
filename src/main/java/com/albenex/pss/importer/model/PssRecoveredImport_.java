/*
 * Declares the JPA static metamodel for PssRecoveredImport: attribute handles that the persistence
 * provider fills in at startup, and name constants for the four properties, which must stay equal
 * to the entity's property names.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(PssRecoveredImport.class)
public abstract class PssRecoveredImport_ extends SerializableHibernateEntity_ {

	public static volatile SingularAttribute<PssRecoveredImport, Date> createdTimestamp;
	public static volatile SingularAttribute<PssRecoveredImport, Date> completedTimestamp;
	public static volatile SingularAttribute<PssRecoveredImport, PssRecoveredImport.RecoveredResources> resources;
	public static volatile SingularAttribute<PssRecoveredImport, String> recoveryId;
	public static volatile EntityType<PssRecoveredImport> class_;

	public static final String CREATED_TIMESTAMP = "createdTimestamp";
	public static final String COMPLETED_TIMESTAMP = "completedTimestamp";
	public static final String RESOURCES = "resources";
	public static final String RECOVERY_ID = "recoveryId";

}
