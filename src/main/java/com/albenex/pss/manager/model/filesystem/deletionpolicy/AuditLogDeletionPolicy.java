/*
 * Holds an audit log retention setting made of two independent rules: deletion after a fixed
 * number of seconds, and annual deletion once logs are at least a whole number of years old. Each
 * rule has an on/off flag and a value, and the value is kept even while its flag is off. The
 * object is mutable and serializable. copyFrom overwrites all four fields in place, and equals and
 * hashCode compare those same four fields.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.util.DateUtil;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

public class AuditLogDeletionPolicy implements Serializable {

    @Serial
    private static final long serialVersionUID = 1287194441182534185L;

    /**
     * getSummary only reports keepAuditLogsForSecs when this is true, but equals and hashCode
     * compare it either way.
     */
    private boolean autoDeleteAuditLogs;
    private long keepAuditLogsForSecs;

    /**
     * Enables the year-based rule independently of autoDeleteAuditLogs, so both rules can be on at
     * once.
     */
    private boolean autoAnnualDeleteAuditLogs;
    private int keepAuditLogsForAtLeastYears;

    /**
     * Leaves both rules off with zero values, which getSummary reports as never deleting.
     */
    public AuditLogDeletionPolicy() {}

    public AuditLogDeletionPolicy(boolean autoDeleteAuditLogs, long keepAuditLogsForSecs,
                                  boolean autoAnnualDeleteAuditLogs, int keepAuditLogsForAtLeastYears) {
        this.autoDeleteAuditLogs = autoDeleteAuditLogs;
        this.keepAuditLogsForSecs = keepAuditLogsForSecs;
        this.autoAnnualDeleteAuditLogs = autoAnnualDeleteAuditLogs;
        this.keepAuditLogsForAtLeastYears = keepAuditLogsForAtLeastYears;
    }

    public boolean isAutoDeleteAuditLogs() {
        return autoDeleteAuditLogs;
    }

    public void setAutoDeleteAuditLogs(boolean autoDeleteAuditLogs) {
        this.autoDeleteAuditLogs = autoDeleteAuditLogs;
    }

    public long getKeepAuditLogsForSecs() {
        return keepAuditLogsForSecs;
    }

    public void setKeepAuditLogsForSecs(long keepAuditLogsForSecs) {
        this.keepAuditLogsForSecs = keepAuditLogsForSecs;
    }

    public boolean isAutoAnnualDeleteAuditLogs() {
        return autoAnnualDeleteAuditLogs;
    }

    public void setAutoAnnualDeleteAuditLogs(boolean autoAnnualDeleteAuditLogs) {
        this.autoAnnualDeleteAuditLogs = autoAnnualDeleteAuditLogs;
    }

    public int getKeepAuditLogsForAtLeastYears() {
        return keepAuditLogsForAtLeastYears;
    }

    public void setKeepAuditLogsForAtLeastYears(int keepAuditLogsForAtLeastYears) {
        this.keepAuditLogsForAtLeastYears = keepAuditLogsForAtLeastYears;
    }

    /**
     * Overwrites every field of this instance, so existing references see the new values; other
     * must not be null.
     */
    public void copyFrom(AuditLogDeletionPolicy other) {
        setAutoDeleteAuditLogs(other.isAutoDeleteAuditLogs());
        setKeepAuditLogsForSecs(other.getKeepAuditLogsForSecs());
        setAutoAnnualDeleteAuditLogs(other.isAutoAnnualDeleteAuditLogs());
        setKeepAuditLogsForAtLeastYears(other.getKeepAuditLogsForAtLeastYears());
    }

    /**
     * Adds one line per enabled rule, or a single never-delete line when neither is on. For
     * example, with only the annual rule on and 3 years, the header is followed by the line about
     * a minimum of 3 full years.
     */
    public String getSummary() {
        var sb = new StringBuilder("For Audit logs:");

        if (isAutoDeleteAuditLogs()) {
            sb.append(" %n\tAuto delete after %s.".formatted(DateUtil.secondsToString(getKeepAuditLogsForSecs())));
        }

        if (isAutoAnnualDeleteAuditLogs()) {
            sb.append("%n\tAuto delete after a minimum of %s full years.".formatted(getKeepAuditLogsForAtLeastYears()));
        }

        if (!isAutoDeleteAuditLogs() && !isAutoAnnualDeleteAuditLogs()) {
            sb.append("\n\tNever auto delete.");
        }

        return sb.toString();
    }

    /**
     * Matches any AuditLogDeletionPolicy, subclasses included, whose four fields are all equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AuditLogDeletionPolicy that)) return false;

        return isAutoDeleteAuditLogs() == that.isAutoDeleteAuditLogs()
                && getKeepAuditLogsForSecs() == that.getKeepAuditLogsForSecs()
                && isAutoAnnualDeleteAuditLogs() == that.isAutoAnnualDeleteAuditLogs()
                && getKeepAuditLogsForAtLeastYears() == that.getKeepAuditLogsForAtLeastYears();
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects hash alike.
        return Objects.hash(isAutoDeleteAuditLogs(), getKeepAuditLogsForSecs(), isAutoAnnualDeleteAuditLogs(), getKeepAuditLogsForAtLeastYears());
    }

    @Override
    public String toString() {
        return "AuditLogDeletionPolicy{" +
                "autoDeleteAuditLogs=" + autoDeleteAuditLogs +
                ", keepAuditLogsForSecs=" + keepAuditLogsForSecs +
                ", autoAnnualDeleteAuditLogs=" + autoAnnualDeleteAuditLogs +
                ", keepAuditLogsForAtLeastYears=" + keepAuditLogsForAtLeastYears +
                '}';
    }
}
