/*
 * Entity holding one Instant that records when the last annual audit deletion happened. It extends
 * HibernateEntity rather than the serializable base, and its getter is @NotNull, so validation
 * rejects it without a value.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.HibernateEntity;

import jakarta.persistence.Entity;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

@Entity
public class DeletionState extends HibernateEntity {

    private Instant lastAnnualAuditDeletion;

    @NotNull
    public Instant getLastAnnualAuditDeletion() {
        return lastAnnualAuditDeletion;
    }

    public void setLastAnnualAuditDeletion(Instant lastAnnualAuditDeletion) {
        this.lastAnnualAuditDeletion = lastAnnualAuditDeletion;
    }
}
