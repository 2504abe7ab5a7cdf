package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJobFilter;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.hibernate.query.criteria.HibernateCriteriaBuilder;
import org.hibernate.query.criteria.JpaCriteriaUpdate;
import org.hibernate.query.criteria.JpaRoot;

/**
 * Data access for the export jobs: lookups by id, signature, state and export recording, the
 * jobs stored in a file space, and the jobs whose exports may be deleted.
 */
public class ExportJobDao extends DAO<ExportJob> {

	public ExportJobDao(DataSourceIdentity identity) {
		super(ExportJob.class, identity);
	}

	public void add(ExportJob job) {
		save(job);
	}

	/**
	 * The job with its export profile and incident loaded; null when there is none.
	 */
	public ExportJob findWithJoins(Long id) {
		if (id == null) {
			return null;
		}
		return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			root.fetch("profile", jakarta.persistence.criteria.JoinType.LEFT);
			// the retry's audit names the job's incident after the context has closed
			root.fetch("incident", jakarta.persistence.criteria.JoinType.LEFT);
			predicates.add(builder.equal(root.get("id"), id));
		}));
	}

	/**
	 * The job with the signature; the newest one if there are several, null when there is none.
	 */
	public ExportJob findJobWithSignature(String signature) {
		return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("signature"), signature));
			criteriaQuery.orderBy(builder.desc(root.get("id")));
		}), 1);
	}

	public List<ExportJob> findUploadingJobs() {
		return findInState(ExportJob.ExportJobState.UPLOADING);
	}

	public List<ExportJob> findFailedJobs() {
		return findInState(ExportJob.ExportJobState.FAILED);
	}

	private List<ExportJob> findInState(ExportJob.ExportJobState state) {
		return findInStates(state);
	}

	/**
	 * The jobs in any of the states, oldest first, with their export profile and incident loaded
	 * (a retry reads them after the context has closed).
	 */
	public List<ExportJob> findInStates(ExportJob.ExportJobState... states) {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			root.fetch("profile", jakarta.persistence.criteria.JoinType.LEFT);
			root.fetch("incident", jakarta.persistence.criteria.JoinType.LEFT);
			predicates.add(root.get("state").in((Object[]) states));
			criteriaQuery.orderBy(builder.asc(root.get("id")));
		}));
	}

	/**
	 * The jobs that export the recording.
	 */
	public List<ExportJob> findJobForExportRecording(ExportRecording exportRecording) {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("exportRecording"), exportRecording));
			criteriaQuery.orderBy(builder.asc(root.get("id")));
		}));
	}

	/**
	 * At most maxResults jobs that succeeded, failed or were cancelled before the cutoff and are
	 * not deleted yet, oldest first.
	 */
	public List<ExportJob> findReadyForDeletion(Instant completedBefore, int maxResults) {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(root.get("state").in(ExportJob.ExportJobState.SUCCEEDED, ExportJob.ExportJobState.FAILED,
					ExportJob.ExportJobState.CANCELLED));
			predicates.add(builder.lessThan(root.<Date>get("jobCompletionTimeStamp"), Date.from(completedBefore)));
			criteriaQuery.orderBy(builder.asc(root.get("jobCompletionTimeStamp")));
		}), maxResults);
	}

	/**
	 * At most maxResults jobs stored in the file space, leaving out the ids the criteria exclude.
	 */
	public List<ExportJob> find(FileSpace fileSpace, int maxResults, ObjectIdCriteria idCriteria) {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("fileSpace"), fileSpace));
			if (idCriteria != null)
				predicates.add(idCriteria.getPredicate(builder, criteriaQuery, root.get("id")));
		}), maxResults);
	}

	/**
	 * Moves every job of priority from to priority to; gives the number of jobs changed.
	 */
	public int migrateExportJobPriorities(ExportJob.ExportJobPriority from, ExportJob.ExportJobPriority to) {
		HibernateCriteriaBuilder builder = getCriteriaBuilder();
		JpaCriteriaUpdate<ExportJob> update = builder.createCriteriaUpdate(ExportJob.class);
		JpaRoot<ExportJob> root = update.from(ExportJob.class);
		update.set(root.<ExportJob.ExportJobPriority>get("priority"), to);
		update.where(builder.equal(root.get("priority"), from));
		return getSession(true).createMutationQuery(update).executeUpdate();
	}

	/**
	 * The CommandCentral Vault jobs (file and incident uploads) that are not finished yet, oldest
	 * first: those whose state the vault may still change.
	 */
	public List<ExportJob> findForVaultSync() {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(root.join("profile").get("type").in(ExportProfileType.CC_VAULT_FILE, ExportProfileType.CC_VAULT_INCIDENT));
			predicates.add(root.get("state").in(ExportJob.ExportJobState.QUEUED, ExportJob.ExportJobState.UPLOADING,
					ExportJob.ExportJobState.AWAITING_CONFIRMATION));
			criteriaQuery.orderBy(builder.asc(root.get("id")));
		}));
	}

	/**
	 * The jobs with an export recording that will not complete any more, because they failed or
	 * were cancelled or deleted, so their recordings can be cancelled.
	 */
	public List<ExportJob> findIncompleteExportRecordingJobs() {
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.isNotNull(root.get("exportRecording")));
			predicates.add(root.get("state").in(ExportJob.ExportJobState.FAILED, ExportJob.ExportJobState.CANCELLED,
					ExportJob.ExportJobState.DELETED));
			criteriaQuery.orderBy(builder.asc(root.get("id")));
		}));
	}

	/**
	 * The newest job of the video file that stopped (failed) and is not deleted, which a footage
	 * upload from a remote site can set going again; null when there is none.
	 */
	public ExportJob findStalledFootageUploadForVideo(VideoFile videoFile) {
		return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("videoFile"), videoFile));
			predicates.add(builder.equal(root.get("state"), ExportJob.ExportJobState.FAILED));
			predicates.add(builder.isNull(root.get("jobDeletionTimeStamp")));
			criteriaQuery.orderBy(builder.desc(root.get("id")));
		}), 1);
	}

	/**
	 * The page of jobs the filter matches, newest first. The creation time range and profile types
	 * narrow the query; the filter's own matches (visibility, states, names, DMZ) decides the rest,
	 * so lists agree with the export feed, which uses the same test. A null spec gives every match.
	 */
	public PagedSearchResults<ExportJob> find(ExportJobFilter filter, PagedSearchSpec spec) {
		List<ExportJob> matches = findMatching(filter);
		if (spec == null) {
			return new PagedSearchResults<>(null, matches, matches.size());
		}
		int from = Math.min(spec.getStartIndex(), matches.size());
		int to = Math.min(from + spec.getPageSize(), matches.size());
		return new PagedSearchResults<>(spec, new ArrayList<>(matches.subList(from, to)), spec.getFetchTotalCount() ? matches.size() : to - from);
	}

	/** The number of jobs the filter matches. */
	public int count(ExportJobFilter filter) {
		return findMatching(filter).size();
	}

	/** The matching jobs with their profile, owner and incident loaded: the lists show them after the context has closed. */
	private List<ExportJob> findMatching(ExportJobFilter filter) {
		List<ExportJob> jobs = findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			root.fetch("profile", jakarta.persistence.criteria.JoinType.LEFT);
			root.fetch("owner", jakarta.persistence.criteria.JoinType.LEFT);
			root.fetch("incident", jakarta.persistence.criteria.JoinType.LEFT);
			if (filter.createStartDateTime != null) {
				predicates.add(builder.greaterThanOrEqualTo(root.<Date>get("jobCreationTimeStamp"), Date.from(filter.createStartDateTime)));
			}
			if (filter.createEndDateTime != null) {
				predicates.add(builder.lessThanOrEqualTo(root.<Date>get("jobCreationTimeStamp"), Date.from(filter.createEndDateTime)));
			}
			if (filter.profileTypes != null) {
				predicates.add(root.join("profile").get("type").in(filter.profileTypes));
			}
			criteriaQuery.orderBy(builder.desc(root.get("id")));
		}));
		jobs.removeIf(job -> !filter.matches(job));
		return jobs;
	}
}
