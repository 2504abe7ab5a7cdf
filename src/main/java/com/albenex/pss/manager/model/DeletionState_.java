/*
 * Static JPA metamodel for DeletionState, giving a typed Instant handle for
 * lastAnnualAuditDeletion and its name constant. The provider fills the volatile fields at
 * startup; base attributes come from HibernateEntity_.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.HibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.time.Instant;

@StaticMetamodel(DeletionState.class)
public abstract class DeletionState_ extends HibernateEntity_ {
    public static volatile SingularAttribute<DeletionState, Instant> lastAnnualAuditDeletion;

    public static volatile EntityType<DeletionState> class_;

    public static final String LAST_ANNUAL_AUDIT_DELETION = "lastAnnualAuditDeletion";
}
