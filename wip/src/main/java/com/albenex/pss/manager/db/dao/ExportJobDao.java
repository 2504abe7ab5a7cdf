package com.albenex.pss.manager.db.dao;

import com.albenex.pss.database.DataSourceIdentity;
import com.albenex.pss.manager.db.ObjectIdCriteria;
import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.filesystem.FileSpace;

import java.time.Instant;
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
	 * The job with its export profile loaded; null when there is none.
	 */
	public ExportJob findWithJoins(Long id) {
		if (id == null) {
			return null;
		}
		return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			root.fetch("profile", jakarta.persistence.criteria.JoinType.LEFT);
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
		return findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("state"), state));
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
			predicates.add(builder.lessThan(root.<Instant>get("jobCompletionTimeStamp"), completedBefore));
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
}
