/*
 * Stores and queries report jobs, treating a job with a deletion time as gone in every query here
 * except the id lookup and the file-space listing. Each finder hands buildCriteriaQuery a lambda
 * that adds predicates and ordering, then runs the query through an inherited findByCriteria
 * variant. add assigns a signature before the first save, so new jobs should be inserted through
 * it rather than saved directly. Autopurge and scheduled-report purge share one set of finished
 * statuses: cancelled, failed and ready.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ScheduledReport;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportJob_;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.hibernate.query.criteria.JpaCriteriaQuery;
import org.hibernate.query.criteria.JpaRoot;
import org.hibernate.query.criteria.JpaSubQuery;
import org.hibernate.type.StandardBasicTypes;

public class ReportJobDao extends DAO<ReportJob> {
	/**
	 * Character count handed to StringUtil.generateSignature for each new job signature.
	 */
	private static final int SIG_LENGTH = 5;
	private static final Log LOG = Log.makeLog();

	public ReportJobDao(DataSourceIdentity ds) {
		super(ReportJob.class, ds);
	}

	public ReportJob get(long id) {
		return super.get(id);
	}

	public List<ReportJob> find() {
		// Lists all non-deleted jobs newest first, running through the fetch-join variant rather
		// than plain findByCriteria.
		JpaCriteriaQuery<ReportJob> c = buildCriteriaQuery((cb, cq, r, predicates) -> {
			predicates.add(cb.isNull(r.get(ReportJob_.deletionTime)));
			cq.orderBy(cb.desc(r.get(ReportJob_.creationTime)));
		});
		return findByCriteriaWithFetchJoins(c);						
	}

	/**
	 * Does not filter on deletion time, so deleted jobs in the file space are included;
	 * idCriteria, when given, adds a further predicate on the job id, and maxResults caps the rows
	 * returned.
	 */
	public List<ReportJob> find(FileSpace filespace, int maxResults, ObjectIdCriteria idCriteria) {
		JpaCriteriaQuery<ReportJob> c = buildCriteriaQuery((cb, cq, r, predicates) -> {
			predicates.add(cb.equal(r.get(ReportJob_.fileSpace), filespace));
			if (idCriteria != null) {
				predicates.add(idCriteria.getPredicate(cb, cq, r.get(ReportJob_.id)));
			}
		});
		return findByCriteria(c, maxResults);	
	}
	
	public void add(ReportJob report) {
		assignSignature(report);
		save(report);
	}
	
	/**
	 * Loops until the job has a signature: each pass draws a random five-character signature and
	 * counts existing report_job rows carrying it, accepting it only when the count is zero and
	 * otherwise logging a warning and drawing again. A job that already has a signature passes
	 * through unchanged.
	 */
	private void assignSignature(ReportJob report) {
		while (report.getSignature() == null) {
			String sig = StringUtil.generateSignature(SIG_LENGTH);
			Integer same = (Integer) createSQLQuery("select count(*) as n from report_job where signature = :sig").addScalar("n", StandardBasicTypes.INTEGER).setParameter("sig", sig, StandardBasicTypes.STRING).uniqueResult();
			if (same.intValue() == 0) {
				report.assignSignature(sig);
			} else {
				LOG.warn("Rejecting duplicate ReportJob signature %s", sig);
			}
		}	
	}

	/**
	 * Picks the oldest non-deleted job that is queued or generating, or null if there is none; a
	 * job left in GENERATING keeps being returned until its status changes.
	 */
	public ReportJob getNextPending() {
		JpaCriteriaQuery<ReportJob> c = buildCriteriaQuery((cb, cq, r, predicates) -> {
			predicates.add(cb.isNull(r.get(ReportJob_.deletionTime)));
			predicates.add(r.get(ReportJob_.status).in(ReportJob.ReportStatus.QUEUED, ReportJob.ReportStatus.GENERATING));
			cq.orderBy(cb.asc(r.get(ReportJob_.creationTime)));
		});
		var results = findByCriteria(c, 1);
		return results.isEmpty() ? null : results.get(0);
	}
	
	public ReportJob getAutopurgeCandidate(int autoPurgeLimitDays) {
		// Cutoff is now minus autoPurgeLimitDays in the default time zone and locale; with a limit
		// of 30, only jobs created at or before that instant 30 days back qualify.
		Date minCreationTime = DateUtil.nDaysBefore(DateUtil.getNow(), autoPurgeLimitDays, TimeZone.getDefault(), Locale.getDefault());
		EnumSet<ReportJob.ReportStatus> statuses = EnumSet.of(ReportJob.ReportStatus.CANCELLED, ReportJob.ReportStatus.FAILED, ReportJob.ReportStatus.READY);
		JpaCriteriaQuery<ReportJob> c = buildCriteriaQuery((cb, cq, r, predicates) -> {
			predicates.add(cb.isNull(r.get(ReportJob_.deletionTime)));
			predicates.add(cb.lessThanOrEqualTo(r.get(ReportJob_.creationTime), minCreationTime));
			predicates.add(r.get(ReportJob_.status).in(statuses));
			cq.orderBy(cb.asc(r.get(ReportJob_.creationTime)));
		});
		// Returns a single job, oldest first, so callers purge one at a time; null when nothing
		// qualifies.
		var results = findByCriteria(c, 1);
		return results.isEmpty() ? null : results.get(0);	
	}

	public List<ReportJob> getForScheduledReport(ScheduledReport scheduledReport) {
		JpaCriteriaQuery<ReportJob> c = buildScheduledReportsCriteriaQuery((cb, cq, r, predicates) -> {}, scheduledReport);
		return findByCriteria(c);
	}

	public List<ReportJob> getForScheduledReportPurge(ScheduledReport scheduledReport, int numberToKeep, int numberToFetch) {
		EnumSet<ReportJob.ReportStatus> statuses = EnumSet.of(ReportJob.ReportStatus.CANCELLED, ReportJob.ReportStatus.FAILED, ReportJob.ReportStatus.READY);
		// Newest first, so the numberToFetch and numberToKeep values passed below are applied
		// counting from the most recent finished job of this scheduled report.
		JpaCriteriaQuery<ReportJob> c = buildScheduledReportsCriteriaQuery((cb, cq, r, predicates) -> {
			predicates.add(r.get(ReportJob_.status).in(statuses));
			cq.orderBy(cb.desc(r.get(ReportJob_.creationTime)));
		}, scheduledReport);
		return findByCriteria(c, numberToFetch, numberToKeep);
	}

	/**
	 * Wraps the caller's lambda with the non-deleted and same-scheduled-report predicates, which
	 * are added before the caller's own predicates and ordering.
	 */
	protected JpaCriteriaQuery<ReportJob> buildScheduledReportsCriteriaQuery(CriteriaQueryFunctionWithPredicates<ReportJob> p, ScheduledReport scheduledReport) {
		return super.buildCriteriaQuery((cb, cq, r, predicates) -> {
			predicates.add(cb.isNull(r.get(ReportJob_.deletionTime)));
			predicates.add(cb.equal(r.get(ReportJob_.scheduledReport), scheduledReport));
			p.apply(cb, cq, r, predicates);
		});
	}
	
	public Map<Long, ReportJob> getLatestReportJobsForScheduledReports() {
		List<ReportJob> result = findByCriteria(buildCriteriaQuery((cb, query, root, where) -> {
			// Subquery picks, for each scheduled report, the highest id among its non-deleted
			// READY jobs, taking the highest id as the latest; the outer query then loads exactly
			// those jobs.
			JpaSubQuery<Long> subquery = query.subquery(Long.class);
			JpaRoot<ReportJob> fromReportJob = subquery.from(ReportJob.class);
			subquery.select(cb.max(fromReportJob.get(ReportJob_.id)))
				.where(
					fromReportJob.get(ReportJob_.deletionTime).isNull(),
					fromReportJob.get(ReportJob_.scheduledReport).isNotNull(),
					fromReportJob.get(ReportJob_.status).equalTo(ReportJob.ReportStatus.READY)
				)
				.groupBy(fromReportJob.get(ReportJob_.scheduledReport));
			where.add(root.get(ReportJob_.id).in(subquery));
		}));
		Map<Long, ReportJob> reportJobs = new HashMap<>();
		// Keys the map by scheduled report id; the grouping yields at most one job per report, so
		// no entry is overwritten.
		result.stream().forEach(j -> reportJobs.put(j.getScheduledReportId(), j));
		return reportJobs;
	}
}
