/*
 * Keeps the audit log table partitioned by calendar month, creating any missing months from where
 * existing partitions end up to three months past the current month. The table name is chosen once
 * per run from the partitioning migration status and kept in a field that the lookup and creation
 * helpers read, so it must be set before any partition lookup. Database-specific SQL goes to the
 * injected AuditLogPartitionDbOperations, and all creations run in one session that is committed
 * once at the end.
 */
package com.albenex.pss.manager.db.partitioning.auditlog;

import com.albenex.pss.manager.db.dao.DataMigrationDao;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.YearMonth;
import java.util.function.Supplier;

import org.hibernate.Session;

/**
 * Creates audit log table partitions for a specific database.
 * Partitions are created as monthly ranges starting from 1st of the month.
 * Historical partition is created for all data older than the earliest available partition.
 */
public class AuditLogPartitionCreator {
    public static final String AUDIT_LOG_TABLE_NAME = "audit_log";
    public static final String AUDIT_LOG_PARTITIONING_MIGRATION_JOB_NAME = "audit_log_partitioning";
    private static final Log LOG = Log.makeLog();
    /**
     * Oldest month a start is clamped to, so older audit entries fall only in the historical
     * partition.
     */
    private static final LocalDate EARLIEST_POSSIBLE_PARTITION_DATE = LocalDate.of(2020, 1, 1);
    /**
     * Number of months past the current one to prepare; with current date 2024-03-15 the last
     * created month is June 2024.
     */
    private static final int NUMBER_OF_PARTITIONS_AHEAD_TO_CREATE = 3;
    private static final String NEW_AUDIT_LOG_TABLE_NAME = "audit_log_new";

    private final AuditLogPartitionDbOperations auditLogPartitionDbOperations;

    /**
     * Set at the start of each createPartitions run and read by the lookup and creation helpers.
     */
    private String resolvedAuditLogTableName;

    public AuditLogPartitionCreator(AuditLogPartitionDbOperations auditLogPartitionDbOperations) {
        this.auditLogPartitionDbOperations = auditLogPartitionDbOperations;
    }

    /**
     * Creates missing partitions up to a few months ahead of the current date.
     * Partitions are created as monthly ranges starting from 1st of the month.
     * Historical partition is created for all data older than the earliest available partition.
     *
     * @param dbContextProvider Provider for the database context with all necessary dependencies
     * @param currentDate The current date to calculate partitions ahead from
     */
    public void createPartitions(Supplier<PssHibernateThreadContext> dbContextProvider, LocalDate currentDate) {
        LOG.info("Starting audit log partition creation process");

        // Try-with-resources closes the context on any exception, so commit is reached only when
        // every partition step succeeded.
        try (var context = dbContextProvider.get()) {
            // Must run before findLatestExistingPartitionEnd, which queries the partitions of this
            // resolved table.
            resolvedAuditLogTableName = resolveAuditLogTableName(context);

            Session session = context.getSession(true);
            LocalDate latestPartitionEnd = findLatestExistingPartitionEnd(session);

            YearMonth periodToStartFrom = determinePeriodToStartFrom(session, latestPartitionEnd, currentDate);
            YearMonth lastMonthToCreate = YearMonth.from(currentDate).plusMonths(NUMBER_OF_PARTITIONS_AHEAD_TO_CREATE);

            // With no partitions yet, a historical partition ending where the first monthly
            // partition starts covers all older rows; a start of July 2022 gives a historical
            // range before 2022-07-01.
            if (latestPartitionEnd == null) {
                auditLogPartitionDbOperations.createHistoricalPartition(session, periodToStartFrom.atDay(1), resolvedAuditLogTableName);
            }

            // Create monthly partitions
            for (var month = periodToStartFrom; !month.isAfter(lastMonthToCreate); month = month.plusMonths(1)) {
                // The bound is inclusive of lastMonthToCreate, and months that already exist are
                // reported as duplicates and skipped by the operations layer.
                createMonthlyPartition(session, month);
            }

            context.commit();
        }
    }

    private String resolveAuditLogTableName(PssHibernateThreadContext dbContext) {
        DataMigrationDao dataMigrationDao = dbContext.db.dataMigrationDao;
        // Until the partitioning migration is recorded as complete, partitions are attached to
        // audit_log_new instead of audit_log.
        boolean migrationComplete = dataMigrationDao.isMigrationComplete(AUDIT_LOG_PARTITIONING_MIGRATION_JOB_NAME);
        return migrationComplete ? AUDIT_LOG_TABLE_NAME : NEW_AUDIT_LOG_TABLE_NAME;
    }

    /**
     * Uses the month of the latest partition end, which is a 1st and so not yet covered. Otherwise
     * it uses the month of the oldest audit entry clamped to January 2020, or the current month
     * when there are no entries. For example, an oldest entry of 2019-06-10 gives January 2020.
     */
    private YearMonth determinePeriodToStartFrom(Session session, LocalDate latestPartitionEnd, LocalDate currentDate) {
        if (latestPartitionEnd != null) {
            return YearMonth.from(latestPartitionEnd);
        }

        LocalDate firstPartitionDate = auditLogPartitionDbOperations.findOldestAuditLogDate(session);
        if (firstPartitionDate == null) {
            LOG.info("No existing audit log entries found; starting partition creation from the current month");
            return YearMonth.from(currentDate);
        }

        if (firstPartitionDate.isBefore(EARLIEST_POSSIBLE_PARTITION_DATE)) {
            firstPartitionDate = EARLIEST_POSSIBLE_PARTITION_DATE;
        }

        return YearMonth.from(firstPartitionDate);
    }

    /**
     * Creates a monthly partition for the specified month.
     * Uses first day of month as start date and first day of the following month as end date.
     */
    private void createMonthlyPartition(Session session, YearMonth yearMonth) {
        LocalDate startDate = yearMonth.atDay(1);
        // The end is the next month's 1st, so consecutive months share a boundary; March 2024
        // yields 2024-03-01 to 2024-04-01.
        LocalDate endDate = startDate.plusMonths(1);

        auditLogPartitionDbOperations.createPartitionIfNotExists(session, yearMonth, startDate, endDate, resolvedAuditLogTableName);
    }

    /**
     * Finds the latest partition end date that exists in the database.
     * This is used to determine where to start creating new partitions.
     *
     * @param session Database session
     * @return The latest partition end date, or null if no partitions exist
     */
    private LocalDate findLatestExistingPartitionEnd(Session session) {
        // Takes the maximum of all reported ends; an empty list yields null, meaning no partitions
        // exist.
        LocalDateTime latestEndDateTime = auditLogPartitionDbOperations.findExistingPartitionEndDates(session, resolvedAuditLogTableName)
                .stream()
                .max(LocalDateTime::compareTo)
                .orElse(null);

        if (latestEndDateTime == null) {
            return null;
        }

        // A mid-month end such as 2024-05-15T00:00 throws here, stopping the run before any
        // partition is created.
        validateIsStartOfMonth(latestEndDateTime);
        return latestEndDateTime.toLocalDate();
    }

    /**
     * Validates that partition end datetime is at the start of a month (1st day at 00:00).
     * This is required for monthly partitioning strategy.
     *
     * @param dateTime Partition end datetime to validate
     * @throws AuditLogPartitioningException if datetime is not at the start of a month
     */
    private static void validateIsStartOfMonth(LocalDateTime dateTime) {
        boolean isFirstDayOfMonth = dateTime.getDayOfMonth() == 1;
        boolean isMidnight = dateTime.toLocalTime().equals(LocalTime.of(0, 0));

        if (!isFirstDayOfMonth || !isMidnight) {
            throw new AuditLogPartitioningException("Partition end date must be as start of month at 00:00.");
        }
    }
}
