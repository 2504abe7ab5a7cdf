/*
 * Persists one imported licence as a row: its id, the stored envelope text, the customer name, the
 * import time, a validity state with the time it became invalid, expiry and deletion times, a row
 * hash, and whether it came from CVM along with CVM validation text. All state is plain fields
 * behind getter/setter pairs. The annotations on the getters set the columns and the non-null
 * rules, so nothing here computes or checks values itself.
 */
package com.albenex.pss.manager.model.licence;

import com.albenex.pss.database.hibernate.HibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Uniqueness on licenceId means that saving a second record with an id already stored fails with a
 * constraint violation at flush, instead of adding a duplicate row.
 */
@Entity @Table(uniqueConstraints=@UniqueConstraint(columnNames = {"licenceId"}))
public class PssLicenceRecord extends HibernateEntity {

    private String licenceId;
    private String licenceEnvelope;
    private String customerName;
    private Date importDate;
    private LicenceValidityState validity;
    private Date invalidDate;
    private boolean expired;
    private Date expiryDate;
    private Date deletionDate;
    private String rowHash;
    private boolean fromCvm;

    // Starts as an empty string so that a record which never receives CVM validation text still
    // satisfies the @NotNull on its getter.
    private String cvmValidationInfo = "";

    // Bean validation rejects a null id, and the column holds at most 128 characters, so a longer
    // id fails on write.
    @NotNull @Column(length=128)
    public String getLicenceId() {
        return licenceId;
    }

    public void setLicenceId(String licenceId) {
        this.licenceId = licenceId;
    }

    // Mapped as a CLOB so text of any length fits; customer name, CVM validation info and row hash
    // below use the same mapping.
    @NotNull @JdbcTypeCode(SqlTypes.CLOB)
    public String getLicenceEnvelope() {
        return licenceEnvelope;
    }

    public void setLicenceEnvelope(String licenceEnvelope) {
        this.licenceEnvelope = licenceEnvelope;
    }

    @NotNull @JdbcTypeCode(SqlTypes.CLOB)
    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    @Temporal(TemporalType.TIMESTAMP) @NotNull
    public Date getImportDate() {
        return importDate;
    }

    public void setImportDate(Date importDate) {
        this.importDate = importDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    // No @Enumerated is given, so JPA's default ordinal mapping stores the constant's position,
    // and reordering or inserting constants changes the meaning of existing rows.
    @NotNull
    public LicenceValidityState getValidity() {
        return validity;
    }

    public void setValidity(LicenceValidityState validity) {
        this.validity = validity;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getInvalidDate() {
        return invalidDate;
    }

    public void setInvalidDate(Date invalidDate) {
        this.invalidDate = invalidDate;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletionDate() {
        return deletionDate;
    }

    public void setDeletionDate(Date deletionDate) {
        this.deletionDate = deletionDate;
    }

    public boolean isFromCvm() {
        return fromCvm;
    }

    public void setFromCvm(boolean fromCvm) {
        this.fromCvm = fromCvm;
    }

    @NotNull @JdbcTypeCode(SqlTypes.CLOB)
    public String getCvmValidationInfo() {
        return cvmValidationInfo;
    }

    public void setCvmValidationInfo(String cvmValidationInfo) {
        this.cvmValidationInfo = cvmValidationInfo;
    }

    @NotNull @JdbcTypeCode(SqlTypes.CLOB)
    public String getRowHash() {
        return rowHash;
    }

    public void setRowHash(String rowHash) {
        this.rowHash = rowHash;
    }

    // Stored positions follow declaration order: VALID is 0, INVALID_GRACE_PERIOD is 1, INVALID is
    // 2.
    public enum LicenceValidityState {
        VALID,
        INVALID_GRACE_PERIOD,
        INVALID
    }
}
