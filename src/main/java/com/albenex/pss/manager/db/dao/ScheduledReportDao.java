/*
 * Reads and stores scheduled reports, and loads each returned report's custom report schedule
 * before handing it back. getNextPending picks the oldest-created enabled, undeleted report whose
 * period end has passed. Hourly and minute frequencies are checked against one cut-off and all
 * other frequencies against another. The list finders share initQuery, which drops deleted reports
 * and sorts oldest first. Every query is built through the inherited buildCriteriaQuery callback,
 * which supplies the builder, query, root and predicate list.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.database.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.CustomReportSchedule;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.ScheduledReport_;
import com.albenex.pss.manager.model.TimePeriod;
import com.albenex.pss.manager.model.TimePeriod_;
import com.albenex.pss.manager.model.reports.ReportType;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;

public class ScheduledReportDao extends DAO<ScheduledReport> {
    public ScheduledReportDao(DataSourceIdentity connectionId) {
        super(ScheduledReport.class, connectionId);
    }

    /**
     * Delegates to the inherited get, then loads the custom report schedule association so it can
     * be read after return; a null result is passed through untouched.
     */
    @Override
    public ScheduledReport get(ScheduledReport report) {
        ScheduledReport scheduledReport = super.get(report);
        if (scheduledReport != null) {
            Hibernate.initialize(scheduledReport.getCustomReportSchedule());
        }
        return scheduledReport;
    }

    public ScheduledReport getNextPending(LocalDateTime now, LocalDateTime currentNonHourlyPeriod) {
        // Hourly and minute reports are due once their next period end has passed "now";
        // all other frequencies are due once it has passed the current non-hourly period.
        JpaCriteriaQuery<ScheduledReport> query = buildCriteriaQuery((builder, q, scheduledReport, predicates) -> {
            // Reports with a non-null deletionTime and disabled reports are excluded. The outer or
            // splits on frequency, so each report is tested against only one cut-off. Example:
            // with now at 10:05 and currentNonHourlyPeriod at 10:00, an hourly report ending 10:03
            // is due, but a daily report ending 10:03 is not. A report whose frequency period is
            // null matches neither branch, because SQL comparisons against null are never true.
            predicates.add(builder.isNull(scheduledReport.get(ScheduledReport_.deletionTime)),
                    builder.isTrue(scheduledReport.get(ScheduledReport_.enabled)),
                    builder.or(
                            builder.and(
                                    builder.lessThanOrEqualTo(scheduledReport.get(ScheduledReport_.nextPeriodEnd), now),
                                    builder.or(
                                            builder.equal(scheduledReport.get(ScheduledReport_.frequency).get(TimePeriod_.period), TimePeriod.Period.HOUR),
                                            builder.equal(scheduledReport.get(ScheduledReport_.frequency).get(TimePeriod_.period), TimePeriod.Period.MINUTE)
                                    )
                            ),
                            builder.and(
                                    builder.lessThanOrEqualTo(scheduledReport.get(ScheduledReport_.nextPeriodEnd), currentNonHourlyPeriod),
                                    builder.and(
                                            builder.notEqual(scheduledReport.get(ScheduledReport_.frequency).get(TimePeriod_.period), TimePeriod.Period.HOUR),
                                            builder.notEqual(scheduledReport.get(ScheduledReport_.frequency).get(TimePeriod_.period), TimePeriod.Period.MINUTE)
                                    )
                            )
                    )

            );
            // Oldest creation time comes first, so when several reports are due the
            // earliest-created one is returned.
            q.orderBy(builder.asc(scheduledReport.get(ScheduledReport_.creationTime)));
        });
        ScheduledReport scheduledReport = findUniqueByCriteria(query, 1);
        if (scheduledReport != null) {
            Hibernate.initialize(scheduledReport.getCustomReportSchedule());
        }
        return scheduledReport;
    }

    /**
     * Persists a new report through the inherited save.
     */
    public void add(ScheduledReport scheduledReport) {
        save(scheduledReport);
    }

    /**
     * Matches only on the inherited id attribute, with no deletion or enabled filter, so a deleted
     * report can still be fetched by id.
     */
    public ScheduledReport getById(long id) {
        JpaCriteriaQuery<ScheduledReport> query = buildCriteriaQuery((builder, q, scheduledReport, predicates) -> {
            predicates.add(builder.equal(scheduledReport.get(SerializableHibernateEntity_.id), id));
        });
        ScheduledReport scheduledReport = findUniqueByCriteria(query);
        if (scheduledReport != null) {
            Hibernate.initialize(scheduledReport.getCustomReportSchedule());
        }
        return scheduledReport;
    }

    /**
     * Unlike findAll, this keeps deleted and disabled reports; results are ordered oldest first
     * and each has its schedule loaded.
     */
    public List<ScheduledReport> findAllByCustomSchedule(CustomReportSchedule customReportSchedule) {
        JpaCriteriaQuery<ScheduledReport> query = buildCriteriaQuery((builder, q, scheduledReport, predicates) -> {
            predicates.add(builder.equal(scheduledReport.get(ScheduledReport_.customReportSchedule), customReportSchedule));
            q.orderBy(builder.asc(scheduledReport.get(ScheduledReport_.creationTime)));
        });
        List<ScheduledReport> scheduledReports = findByCriteria(query);
        if (scheduledReports != null) {
            scheduledReports.forEach(scheduledReport -> Hibernate.initialize(scheduledReport.getCustomReportSchedule()));
        }
        return scheduledReports;
    }

    /**
     * Returns every undeleted report, oldest first, using the shared setup in initQuery and
     * findAndInitialise.
     */
    @Override
    public List<ScheduledReport> findAll() {
        JpaCriteriaQuery<ScheduledReport> query = buildCriteriaQuery(this::initQuery);
        return findAndInitialise(query);
    }

    /**
     * Adds a type membership test on top of the undeleted filter and ordering that initQuery
     * applies.
     */
    public List<ScheduledReport> findAllOfType(Collection<ReportType> types) {
        JpaCriteriaQuery<ScheduledReport> query = buildCriteriaQuery((builder, q, scheduledReport, predicates) -> {
            initQuery(builder, q, scheduledReport, predicates);
            predicates.add(builder.in(scheduledReport.get(ScheduledReport_.type), types));
        });
        return findAndInitialise(query);
    }

    /**
     * Shared query setup that keeps only reports with no deletionTime and orders them by ascending
     * creation time; callers can add more predicates afterwards.
     */
    private void initQuery(HibernateCriteriaBuilder builder, JpaCriteriaQuery<ScheduledReport> q, JpaRoot<ScheduledReport> scheduledReport, Predicates predicates) {
        predicates.add(builder.isNull(scheduledReport.get(ScheduledReport_.deletionTime)));
        q.orderBy(builder.asc(scheduledReport.get(ScheduledReport_.creationTime)));
    }

    /**
     * Runs the query and initialises each report's custom report schedule; the null check guards
     * against findByCriteria returning null.
     */
    private List<ScheduledReport> findAndInitialise(JpaCriteriaQuery<ScheduledReport> query) {
        List<ScheduledReport> scheduledReports = findByCriteria(query);
        if (scheduledReports != null) {
            scheduledReports.forEach(scheduledReport -> Hibernate.initialize(scheduledReport.getCustomReportSchedule()));
        }
        return scheduledReports;
    }
}
