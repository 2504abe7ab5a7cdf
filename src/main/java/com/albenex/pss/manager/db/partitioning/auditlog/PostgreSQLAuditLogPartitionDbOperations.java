/*
 * Implements the partition operations for PostgreSQL declarative partitioning. Existing partitions
 * are found through the pg_inherits catalog, and their bound text is parsed for the upper end. New
 * partitions are created with CREATE TABLE ... PARTITION OF, and a duplicate-table failure is
 * treated as already done rather than as an error. Monthly and historical creation share one
 * executor that logs or wraps failures.
 */
package com.albenex.pss.manager.db.partitioning.auditlog;

import com.albenex.pss.util.Log;

import jakarta.persistence.Tuple;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Session;

/**
 * PostgreSQL-specific partition management implementation using native SQL queries.
 */
public class PostgreSQLAuditLogPartitionDbOperations extends AuditLogPartitionDbOperations {
    private static final Log LOG = Log.makeLog();
    /**
     * PostgreSQL range bounds are lower inclusive and upper exclusive, so adjacent monthly
     * partitions sharing a date do not overlap.
     */
    private static final String CREATE_PARTITION_TEMPLATE = "CREATE TABLE %s PARTITION OF %s FOR VALUES FROM ('%s') TO ('%s')";
    /**
     * MINVALUE makes the historical partition cover every value below its end date.
     */
    private static final String CREATE_HISTORICAL_PARTITION_TEMPLATE = "CREATE TABLE %s PARTITION OF %s FOR VALUES FROM (MINVALUE) TO ('%s')";
    /**
     * Lists each child of the named parent with its bound text from pg_get_expr, such as FOR
     * VALUES FROM (...) TO (...) or DEFAULT.
     */
    private static final String GET_EXISTING_PARTITIONS_TEMPLATE = """
            SELECT child.relname AS partition_name, \
               pg_get_expr(child.relpartbound, child.oid) AS partition_range \
            FROM pg_inherits \
               JOIN pg_class parent ON pg_inherits.inhparent = parent.oid \
               JOIN pg_class child ON pg_inherits.inhrelid = child.oid \
            WHERE parent.relname = '%s'""";
    /**
     * Accepts a lower bound of MINVALUE or any quoted value and captures only the quoted upper
     * bound in group 1.
     */
    private static final Pattern PARTITION_RANGE_PATTERN = Pattern.compile(
            "FOR VALUES FROM\\s*\\(\\s*(?:MINVALUE|'[^']+')\\s*\\)\\s*TO\\s*\\('([^']+)'\\)",
            Pattern.CASE_INSENSITIVE
    );
    private static final String DUPLICATE_TABLE_ERROR_CODE = "42P07";

    @Override
    public List<LocalDateTime> findExistingPartitionEndDates(Session session, String resolvedAuditLogTableName) {
        var query = session.createNativeQuery(
                String.format(GET_EXISTING_PARTITIONS_TEMPLATE, resolvedAuditLogTableName),
                Tuple.class
        );

        List<Tuple> results = query.getResultList();

        // Ranges with no end date (null, empty or DEFAULT) map to null and are dropped, so a
        // default partition never counts as the latest end.
        return results.stream()
                .map(row -> row.get("partition_range", String.class))
                .map(this::extractEndDateFromPartitionRange)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Extracts the end date from a PostgreSQL partition range expression.
     * Expected format: "FOR VALUES FROM ('2024-01-01') TO ('2024-02-01')"
     * Also handles DEFAULT partitions and MINVALUE.
     *
     * @param partitionRange Partition comparison expression (null, DEFAULT, or FOR VALUES FROM...TO...)
     * @return The end date, or null if this partition doesn't have a specific end date (e.g., DEFAULT partition)
     * @throws AuditLogPartitioningException if the comparison expression has an unexpected format
     */
    private LocalDateTime extractEndDateFromPartitionRange(String partitionRange) {
        // DEFAULT partition or empty range has no specific end date
        if (partitionRange == null || partitionRange.isEmpty() || partitionRange.equals("DEFAULT")) {
            return null;
        }

        Matcher matcher = PARTITION_RANGE_PATTERN.matcher(partitionRange);
        // Uses find rather than matches, so extra text around the FROM ... TO clause is tolerated.
        if (matcher.find()) {
            String endValue = matcher.group(1);
            return LocalDateTime.parse(endValue, PARTITION_TIMESTAMP_FORMAT);
        }

        // Any other bound form throws, which stops the whole run instead of guessing a start
        // month.
        throw new AuditLogPartitioningException("Partition range did not match expected format: " + partitionRange);
    }

    @Override
    public void createPartitionIfNotExists(Session session, YearMonth yearMonth, LocalDate startValue, LocalDate endValue, String resolvedAuditLogTableName) {
        // The name always uses the audit_log prefix, even when the parent is audit_log_new; March
        // 2024 becomes audit_log_2024_03, with the year padded to four digits and the month to
        // two.
        String partitionName = String.format("%s_%04d_%02d",
                AuditLogPartitionCreator.AUDIT_LOG_TABLE_NAME, yearMonth.getYear(), yearMonth.getMonthValue());

        String createPartitionSQL = String.format(CREATE_PARTITION_TEMPLATE,
                partitionName, resolvedAuditLogTableName, startValue, endValue);

        createPartitionIfNotExists(session, partitionName, createPartitionSQL,
                "time range: " + startValue + " to " + endValue);
    }

    @Override
    public void createHistoricalPartition(Session session, LocalDate endValue, String resolvedAuditLogTableName) {
        // The name is fixed, so a second historical creation fails as a duplicate and is skipped.
        String partitionName = "audit_log_historical";
        String createPartitionSQL = String.format(CREATE_HISTORICAL_PARTITION_TEMPLATE, partitionName, resolvedAuditLogTableName, endValue);

        createPartitionIfNotExists(session, partitionName, createPartitionSQL, "time range: before " + endValue);
    }

    /**
     * Shared by monthly and historical creation: runs the DDL, logs success, skips duplicates and
     * wraps every other failure in AuditLogPartitioningException.
     */
    private void createPartitionIfNotExists(Session session, String partitionName, String createPartitionSQL, String rangeDescription) {
        try {
            var query = session.createNativeQuery(createPartitionSQL, Object.class);
            query.executeUpdate();
            LOG.info("Partition created: " + partitionName + ", " + rangeDescription);
        } catch (Exception e) {
            if (isPartitionAlreadyExistsError(e)) {
                LOG.trace("Partition " + partitionName + " already exists, skipping creation");
            } else {
                throw new AuditLogPartitioningException("Error creating partition " + partitionName, e);
            }
        }
    }

    /**
     * Checks if the exception indicates a duplicate partition/table creation attempt.
     * Examines SQL error codes and exception messages to determine if partition already exists.
     *
     * @param e The exception that occurred during partition creation
     * @return true if the exception indicates duplicate partition creation
     */
    private boolean isPartitionAlreadyExistsError(Throwable e) {
        // Walks the cause chain, since the SQLException may be nested inside wrapper exceptions.
        // It matches either the duplicate-table SQL state or an already exists message in any
        // letter case.
        while (e != null) {
            if (e instanceof SQLException sqlException
                    && DUPLICATE_TABLE_ERROR_CODE.equalsIgnoreCase(sqlException.getSQLState())) {
                return true;
            }

            String message = e.getMessage();
            if (message != null) {
                String lowerMessage = message.toLowerCase();
                if (lowerMessage.contains("already exists")) {
                    return true;
                }
            }

            e = e.getCause();
        }

        return false;
    }
}
