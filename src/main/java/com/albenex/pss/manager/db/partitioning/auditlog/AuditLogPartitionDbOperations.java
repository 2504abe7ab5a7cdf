/*
 * The database-specific operations that keep the audit log partitioned by month: reading the end
 * dates of the existing partitions, adding a month's partition and the historical partition that
 * holds everything older, and finding the date of the oldest audit entry.
 */
package com.albenex.pss.manager.db.partitioning.auditlog;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.hibernate.Session;

public abstract class AuditLogPartitionDbOperations {

    /** The form in which both databases print partition boundary timestamps. */
    protected static final DateTimeFormatter PARTITION_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public abstract List<LocalDateTime> findExistingPartitionEndDates(Session session, String resolvedAuditLogTableName);

    public abstract void createPartitionIfNotExists(Session session, YearMonth yearMonth, LocalDate startValue, LocalDate endValue, String resolvedAuditLogTableName);

    public abstract void createHistoricalPartition(Session session, LocalDate endValue, String resolvedAuditLogTableName);

    /** The date of the oldest entry of the audit log, or null if it is empty. */
    public LocalDate findOldestAuditLogDate(Session session) {
        Object oldest = session.createNativeQuery("select min(timestamp) from " + AuditLogPartitionCreator.AUDIT_LOG_TABLE_NAME, Object.class)
                .getSingleResult();
        if (oldest instanceof Timestamp t)
            return t.toLocalDateTime().toLocalDate();
        if (oldest instanceof LocalDateTime t)
            return t.toLocalDate();
        if (oldest instanceof java.util.Date d)
            return new Timestamp(d.getTime()).toLocalDateTime().toLocalDate();
        return null;
    }
}
