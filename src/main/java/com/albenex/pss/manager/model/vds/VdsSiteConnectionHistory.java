/*
 * Records a connection by a site account as a start time and a running byte count, one row per
 * connection. Rows are created through the public constructor and grown with addBytes. The
 * protected setters exist for Hibernate, which loads the entity through its getters.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

/**
 * The composite index leads with startDate, so it serves queries filtered by time range first and
 * then by account.
 */
@Entity
@Table(name = "vds_site_connection_history", indexes = {
        @Index(name = "vds_site_connection_history_idx", columnList = "startDate,vds_site_account_id")
})
public class VdsSiteConnectionHistory extends SerializableHibernateEntity {
    private static final long serialVersionUID = -8908469075343485989L;

    private VdsSiteAccount vdsSiteAccount;
    // The field name differs from the mapped property. Because the mapping comes from
    // getStartDate, the column is startDate, which matches the index column list.
    private Date startTimeStamp;
    private long bytes;

    protected VdsSiteConnectionHistory() {
    }

    public VdsSiteConnectionHistory(VdsSiteAccount siteAccount, Date startDate, long bytes) {
        vdsSiteAccount = siteAccount;
        startTimeStamp = startDate;
        this.bytes = bytes;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "vds_site_account_id", nullable = false)
    public VdsSiteAccount getVdsSiteAccount() {
        return vdsSiteAccount;
    }

    protected void setVdsSiteAccount(VdsSiteAccount siteAccount) {
        vdsSiteAccount = siteAccount;
    }

    @NotNull
    @Temporal(TemporalType.TIMESTAMP)
    public Date getStartDate() {
        return startTimeStamp;
    }

    protected void setStartDate(Date startDate) {
        this.startTimeStamp = startDate;
    }

    // bytes is a primitive long and can never be null, so this constraint always passes.
    @NotNull
    public long getBytes() {
        return bytes;
    }

    protected void setBytes(long bytes) {
        this.bytes = bytes;
    }

    @Transient
    public VdsSiteConnectionHistory addBytes(long bytes) {
        this.bytes += bytes;
        return this;
    }
}
