/*
 * Persists a named bandwidth rule that site accounts can reference, holding a rate-limit profile
 * and three flags. Deletion is soft: delete stamps deletionTimeStamp, and isDeleted tests for it.
 * The nested user type stores the profile as JSON and clones it so that Hibernate can detect
 * changes. isModifiedVersionOf compares two copies of the same rule on the fields that affect
 * enforcement.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.Entity;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

@Entity
public class VdsSiteBandwidthRule extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;

    private String name;
    private Date deletionTimeStamp;
    /**
     * Stored through VdsRateLimitProfileUserType as JSON, not as separate columns.
     */
    private VdsRateLimitProfile rateLimitProfile;
    private boolean bandwidthGroup;
    private boolean slow;
    private boolean scheduling;

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Temporal(value = TemporalType.TIMESTAMP)
    public Date getDeletionTimeStamp() {
        return deletionTimeStamp;
    }

    public void setDeletionTimeStamp(Date deletionTimeStamp) {
        this.deletionTimeStamp = deletionTimeStamp;
    }

    /**
     * A non-null timestamp is the only sign of deletion. No separate flag is kept.
     */
    @Transient
    public boolean isDeleted() {
        return deletionTimeStamp != null;
    }

    @NotNull
    @Type(VdsRateLimitProfileUserType.class)
    public VdsRateLimitProfile getRateLimitProfile() {
        return rateLimitProfile;
    }

    public void setRateLimitProfile(VdsRateLimitProfile rateLimitProfile) {
        this.rateLimitProfile = rateLimitProfile;
    }

    public boolean getSlow() {
        return slow;
    }

    public void setSlow(boolean slow) {
        this.slow = slow;
    }

    public boolean getBandwidthGroup() {
        return bandwidthGroup;
    }

    public void setBandwidthGroup(boolean bandwidthGroup) {
        this.bandwidthGroup = bandwidthGroup;
    }

    public boolean isScheduling() {
        return scheduling;
    }

    public void setScheduling(boolean scheduling) {
        this.scheduling = scheduling;
    }

    /**
     * Maps VdsRateLimitProfile to JSON through JsonUserType. The override supplies the deep copy
     * that the base class needs.
     */
    public static class VdsRateLimitProfileUserType extends JsonUserType<VdsRateLimitProfile> {
        public VdsRateLimitProfileUserType() {
            super(VdsRateLimitProfile.class);
        }

        @Override
        protected VdsRateLimitProfile cloneObject(VdsRateLimitProfile obj) {
            // Null-safe: a null profile is copied as null instead of throwing.
            return obj != null ? obj.clone() : null;
        }
    }

    /**
     * Copies every field, including deletion state. The profile object is shared with the source
     * rule, not cloned.
     */
    @Transient
    public void update(VdsSiteBandwidthRule rule) {
        this.name = rule.name;
        this.deletionTimeStamp = rule.deletionTimeStamp;
        this.rateLimitProfile = rule.rateLimitProfile;
        this.bandwidthGroup = rule.bandwidthGroup;
        this.slow = rule.slow;
        this.scheduling = rule.scheduling;
    }

    /**
     * Overwrites any earlier deletion time with the current time.
     */
    @Transient
    public void delete() {
        this.deletionTimeStamp = new Date();
    }

    /**
     * True only when both rules have the same id and differ in deletion state or profile. Name and
     * flag changes are ignored. For example, the same id with only a new name gives false, while
     * the same id with one copy deleted gives true.
     */
    @Transient
    public boolean isModifiedVersionOf(VdsSiteBandwidthRule rule) {
        return rule != null
                && ObjectUtil.areEqual(id, rule.getId())
                && (isDeleted() != rule.isDeleted()
                        || !ObjectUtil.areEqual(rateLimitProfile, rule.getRateLimitProfile()));
    }
}
