/*
 * JPA static metamodel for AuditLocation: the persistence provider fills the volatile attributes
 * for typed criteria queries, and the string constants name the same properties.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AuditLocation.class)
public abstract class AuditLocation_ extends SerializableHibernateEntity_ {
    public static volatile SingularAttribute<AuditLocation, String> identifier;
    /**
     * basestation, type, identifier and displayName mirror the columns of the audit_location_idx
     * index declared on AuditLocation.
     */
    public static volatile SingularAttribute<AuditLocation, Basestation> basestation;
    public static volatile SingularAttribute<AuditLocation, String> displayName;
    public static volatile SingularAttribute<AuditLocation, AuditLocationType> type;
    public static volatile EntityType<AuditLocation> class_;

    public static final String IDENTIFIER = "identifier";
    public static final String BASESTATION = "basestation";
    public static final String DISPLAY_NAME = "displayName";
    public static final String TYPE = "type";
}
