/*
 * Reads and writes device charge log rows in charge_log, mixing Hibernate criteria queries with
 * hand-written SQL. mergeEntries splits large lists into batches sized to a parameter limit. It
 * flushes the shared session so the native SQL sees pending changes, and it skips rows already
 * stored for the same device and timestamp. Report methods either stream matching entries to a
 * QueryResultProcessor or load them straight into a report object.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.hibernate.SQLQuery;
import com.albenex.pss.manager.model.ChargeEntry;
import com.albenex.pss.manager.model.ChargeEntry_;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.reports.battery.LimitedBatteryCapacityReport;
import com.albenex.pss.util.DateUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.query.criteria.JpaCriteriaQuery;

public class ChargeEntryDao extends DAO<ChargeEntry> {

    private static final int CHARGE_ENTRY_COLUMN_COUNT = 18;  // The number of columns per entry: id, version and the 16 mapped properties.
    /* id + (9 * entriesPerSavedBatch) must stay below 2100 parameters,
     * so entriesPerSavedBatch is calculated by: */
    public static final int MAX_CHARGE_ENTRIES_PER_SAVED_BATCH = (2100 - 1) / CHARGE_ENTRY_COLUMN_COUNT;

    public ChargeEntryDao(DataSourceIdentity dataSourceIdentity) {
        super(ChargeEntry.class, dataSourceIdentity);
    }

    /** Process all ChargeEntries entries from all devices with version greater than the supplied version*/
    public void processAll(long startVersionNumber, QueryResultProcessor<ChargeEntry> processor) {
        // The comparison is strictly greater than, so passing the last version already handled
        // resumes after it without repeating it.
        JpaCriteriaQuery<ChargeEntry> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) ->
                predicates.add(builder.greaterThan(root.get(ChargeEntry_.version), startVersionNumber)));
        processResultsWithNoJoinsByCriteria(query, processor);
    }

    /** Inserts the entries with a manually built SQL statement, in batches of at most
     * MAX_CHARGE_ENTRIES_PER_SAVED_BATCH entries. Entries that already exist for the same
     * device and timestamp are not inserted again.
     */
    public int mergeEntries(List<ChargeEntry> entries) {
        if (entries == null || entries.isEmpty()) return 0;
        // Over-limit lists are cut into windows, and each window is merged by a recursive call
        // that then takes the single-batch branch; 500 entries give windows 0-233, 233-466 and
        // 466-500, so batches of 233, 233 and 34.
        if (entries.size() > MAX_CHARGE_ENTRIES_PER_SAVED_BATCH) {
            int savedEntries = 0;
            for (int windowStart = 0; windowStart < entries.size();){
                int windowEnd = Math.min(entries.size(), windowStart + MAX_CHARGE_ENTRIES_PER_SAVED_BATCH);
                // Each window is copied into a new ArrayList, so the recursive call works on its
                // own list rather than a view of the caller's.
                savedEntries += mergeEntries(new ArrayList<>(entries.subList(windowStart, windowEnd)));
                windowStart = windowEnd;
            }
            return savedEntries;
        } else {
            // As we use a manually constructed SQL query we will flush the session first
            // so that we can be sure the latest values are inserted.
            getSession(true).flush();
            // The first element always exists here because null and empty lists already returned
            // 0; its persister supplies the column names used in the SQL.
            AbstractEntityPersister ep = this.getEntityPersister(entries.get(0));

            SessionImplementor session = (SessionImplementor) getSession(true);

            QueryParamList params = new QueryParamList();

            String selectValues = makeValueSql(ep, session, entries, params);
            String entityNames = makeColumnNameList(ep);

            // The derived table v carries the new rows under the entity's column names, and the
            // not-exists check drops any whose device_id and log_timestamp pair is already in
            // charge_log.
            String sql = "insert into charge_log ( " + entityNames + ")" +
                         " select v.* from " + selectValues + "as v (" + entityNames + ")" +
                         " where not exists (select * from charge_log cl where cl.log_timestamp = v.log_timestamp and cl.device_id = v.device_id )";

            // The returned count is the rows actually inserted, so entries skipped as already
            // stored are not counted.
            return createSQLQuery(sql, params).executeUpdate();
        }
    }

    public void cleanupExpiredEntries(int keepForDays) {

        String sql = "delete from charge_log where log_timestamp < :expiredTime";

        SQLQuery<?> query = this.createSQLQuery(sql);
        // The cutoff is keepForDays days before now, in the server's default time zone and locale,
        // and only rows strictly older are deleted; with 30, an entry 31 days old goes and one 29
        // days old stays.
        query.setParameter("expiredTime",
                          DateUtil.nDaysBefore(DateUtil.getNow(), keepForDays, TimeZone.getDefault(), Locale.getDefault()),
                          org.hibernate.type.StandardBasicTypes.TIMESTAMP);

        query.executeUpdate();
    }

    public void highSelfDischargeReport(LocalDate startDate, LocalDate endDate, int minDischargeVoltage, int timeDischargeLimit,
                                        int minDroopVoltage, int timeDroopLimit, QueryResultProcessor<ChargeEntry> processor) {

        JpaCriteriaQuery<ChargeEntry> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {

            predicates.add(builder.equal(root.get(ChargeEntry_.chargerState), "done"));
            predicates.add(builder.greaterThanOrEqualTo(root.get(ChargeEntry_.logTimestamp), DateUtil.fromServerLocalDate(startDate)));
            // Using endDate plus one day as the upper bound takes in the whole of endDate, not
            // just its first instant.
            predicates.add(builder.lessThan(root.get(ChargeEntry_.logTimestamp), DateUtil.fromServerLocalDate(endDate.plusDays(1))));
            predicates.add(builder.greaterThanOrEqualTo(root.get(ChargeEntry_.timeSinceFullyCharged), 0L));  // Exclude negative TimeSinceFullCharge values
            // An entry matches below minDischargeVoltage within timeDischargeLimit, or below
            // minDroopVoltage within timeDroopLimit; with limits 3600/7200 and 3500/600, a reading
            // of 3550 at 500 passes the first branch only.
            predicates.add(builder.or(
                    builder.and(builder.lessThan(root.get(ChargeEntry_.battery), minDischargeVoltage), builder.lessThan(root.get(ChargeEntry_.timeSinceFullyCharged), (long) timeDischargeLimit)),
                    builder.and(builder.lessThan(root.get(ChargeEntry_.battery), minDroopVoltage), builder.lessThan(root.get(ChargeEntry_.timeSinceFullyCharged), (long) timeDroopLimit))
            ));
            // Sorting by device, then time, hands the processor each device's entries together and
            // in order.
            criteriaQuery.orderBy(builder.asc(root.get(ChargeEntry_.device)), builder.asc(root.get(ChargeEntry_.logTimestamp)));
        });
        processResultsWithNoJoinsByCriteria(query, processor);
    }


    public void getLimitedBatteryCapacityReportEvents(LimitedBatteryCapacityReport report, int reportTimeLimit) {

        // The subquery picks the newest 'done' entry for the device at or before the report start
        // time that meets the reportTimeLimit condition. The outer query returns the later entries
        // up to the start time, oldest first. If no such entry exists, the subquery yields null
        // and no entries are added.
        String sql = "select charge_log.* from charge_log" +
                " where device_id = :device and log_timestamp <= :timestamp" +
                " and log_timestamp > " +
                "  (select log_timestamp from charge_log" +
                " where log_timestamp <= :timestamp " +
                "     and " + D.addSeconds("log_timestamp", reportTimeLimit) + " >= :timestamp " +
                "     and charger_state = 'done' and device_id = :device order by log_timestamp desc " + D.limit("1") + " " +
                " ) order by log_timestamp ";

        SQLQuery<ChargeEntry> query = createSQLQuery(sql, ChargeEntry.class);
        query.setParameter("device", report.getAuditEntry().getAffectedDevice().getId(), org.hibernate.type.StandardBasicTypes.LONG);
        query.setParameter("timestamp", report.getStartTime(), org.hibernate.type.StandardBasicTypes.TIMESTAMP);

        report.addEntries(query.list());
    }

    public ChargeEntry entryBeforeDate(Device device, Date timestamp, boolean forButtonShutdownEvent) {
        // This returns the newest entry strictly before timestamp, which the descending order puts
        // first; with forButtonShutdownEvent, only 'button' shutdowns count.
        JpaCriteriaQuery<ChargeEntry> query = buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
            predicates.add(builder.equal(root.get(ChargeEntry_.device), device));
            predicates.add(builder.lessThan(root.get(ChargeEntry_.logTimestamp), timestamp));
            if (forButtonShutdownEvent) predicates.add(builder.equal(root.get(ChargeEntry_.shutdownReason), "button"));
            criteriaQuery.orderBy(builder.desc(root.get(ChargeEntry_.logTimestamp)));
        });
        return findUniqueByCriteria(query, 1);
    }

}
