/*
 * Implements the partition operations for SQL Server, where partitions come from one fixed
 * partition function and scheme rather than from separate tables. Existing upper boundaries are
 * read from the system catalog for the resolved table. Creating a partition means marking PRIMARY
 * as the next-used filegroup and splitting the function at the range end. A boundary that already
 * exists is skipped rather than reported as an error.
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

import org.hibernate.Session;

/**
 * SQL Server-specific partition management implementation using native SQL queries.
 */
public class SQLServerAuditLogPartitionDbOperations extends AuditLogPartitionDbOperations {
    private static final Log LOG = Log.makeLog();
    /**
     * The function and scheme names are fixed, so the resolved table name passed to the create
     * methods is not used in the split statements.
     */
    private static final String PARTITION_FUNCTION_NAME = "audit_log_partition_function";
    private static final String SPLIT_PARTITION_FUNCTION_TEMPLATE = "ALTER PARTITION FUNCTION %s() SPLIT RANGE ('%s')";
    /**
     * Pairs each partition of the table's heap or clustered index (index_id 0 or 1) with the
     * boundary whose id equals its partition number. Style 120 renders values as yyyy-mm-dd
     * hh:mi:ss. The last partition has no such boundary and is dropped by the inner join.
     */
    private static final String GET_EXISTING_PARTITION_END_DATES_TEMPLATE = """
            SELECT CONVERT( varchar(30), upper_boundary.value, 120 ) AS partition_end \
            FROM sys.partitions p \
               JOIN sys.indexes i ON i.object_id = p.object_id AND i.index_id = p.index_id \
               JOIN sys.partition_schemes ps ON ps.data_space_id = i.data_space_id \
               JOIN sys.partition_functions pf ON pf.function_id = ps.function_id \
               JOIN sys.partition_range_values upper_boundary ON upper_boundary.function_id = pf.function_id AND upper_boundary.boundary_id = p.partition_number \
            WHERE i.index_id IN ( 0, 1 ) AND p.object_id = OBJECT_ID( '%s' ) \
            ORDER BY p.partition_number""";
    private static final int DUPLICATE_BOUNDARY_VALUE_ERROR_CODE = 7721;
    /**
     * Must run before each split, because a split needs a filegroup for the partition it adds.
     */
    private static final String SET_FILEGROUP_FOR_NEXT_PARTITION = "ALTER PARTITION SCHEME audit_log_partition_scheme NEXT USED [PRIMARY]";

    @Override
    public List<LocalDateTime> findExistingPartitionEndDates(Session session, String resolvedAuditLogTableName) {
        var query = session.createNativeQuery(
                String.format(GET_EXISTING_PARTITION_END_DATES_TEMPLATE, resolvedAuditLogTableName),
                Tuple.class
        );

        List<Tuple> results = query.getResultList();

        // Null or empty boundary strings map to null and are filtered out; any other string must
        // parse with the inherited timestamp format.
        return results.stream()
                .map(row -> row.get("partition_end", String.class))
                .map(this::parsePartitionEndDate)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Parses a partition end datetime value returned by the boundary query
     * (converted with SQL Server style 120).
     * <p>
     * Returns {@code null} when the value is null or empty.
     *
     * @param value raw string from the SQL Server boundary value column as defined in the query
     * @return parsed {@link LocalDateTime}, or {@code null} if empty
     * @throws java.time.format.DateTimeParseException if the value is non-empty but does not match
     *         the expected partition timestamp format
     */
    private LocalDateTime parsePartitionEndDate(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }

        return LocalDateTime.parse(value, PARTITION_TIMESTAMP_FORMAT);
    }

    @Override
    public void createPartitionIfNotExists(Session session, YearMonth yearMonth, LocalDate startValue, LocalDate endValue, String resolvedAuditLogTableName) {
        // The name appears only in log messages; the split itself needs just the boundary.
        String partitionName = String.format("%s_%04d_%02d",
                AuditLogPartitionCreator.AUDIT_LOG_TABLE_NAME, yearMonth.getYear(), yearMonth.getMonthValue());

        // Only the month's end is split in, and its start is the previous boundary. For example,
        // March 2024 adds 2024-04-01, while 2024-03-01 came from the prior month or from the
        // historical split.
        splitPartitionFunction(session, partitionName, endValue, "time range: " + startValue + " to " + endValue);
    }

    @Override
    public void createHistoricalPartition(Session session, LocalDate endValue, String resolvedAuditLogTableName) {
        // Splits at the first monthly start, which is the boundary the first monthly partition
        // begins from.
        splitPartitionFunction(session, "audit_log_historical", endValue, "time range: before " + endValue);
    }

    private void splitPartitionFunction(Session session, String partitionName, LocalDate endValue, String rangeDescription) {
        try {
            // Both statements run in the caller's session, so they are committed together with the
            // other splits.
            var query1 = session.createNativeQuery(SET_FILEGROUP_FOR_NEXT_PARTITION, Object.class);
            query1.executeUpdate();

            String splitPartitionSQL = String.format(SPLIT_PARTITION_FUNCTION_TEMPLATE, PARTITION_FUNCTION_NAME, endValue);
            var query2 = session.createNativeQuery(splitPartitionSQL, Object.class);
            query2.executeUpdate();

            LOG.info("Partition created: " + partitionName + ", " + rangeDescription);
        } catch (Exception e) {
            // Only a duplicate boundary is tolerated, so daily reruns over existing months pass;
            // anything else is wrapped.
            if (isPartitionAlreadyExistsError(e)) {
                LOG.trace("Partition " + partitionName + " already exists, skipping creation");
            } else {
                throw new AuditLogPartitioningException("Error creating partition " + partitionName, e);
            }
        }
    }

    /**
     * Checks if the exception indicates a duplicate partition function split.
     * Error 7721 is returned when attempting to split the partition function
     * with a boundary value that already exists.
     *
     * @param e The exception that occurred during partition creation
     * @return true if the exception indicates duplicate partition function split
     */
    private boolean isPartitionAlreadyExistsError(Throwable e) {
        // Walks the cause chain so a nested SQLException with error code 7721 is found; the
        // message text is also checked in lower case.
        while (e != null) {
            if (e instanceof SQLException sqlException
                    && sqlException.getErrorCode() == DUPLICATE_BOUNDARY_VALUE_ERROR_CODE) {
                return true;
            }

            String message = e.getMessage();
            if (message != null) {
                String lowerMessage = message.toLowerCase();
                if (lowerMessage.contains("already exists")
                        || lowerMessage.contains("already has a boundary")) {
                    return true;
                }
            }

            e = e.getCause();
        }

        return false;
    }
}
