package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ComputerAnalysisJob;
import com.albenex.pss.manager.model.ComputerAnalysisJob.AnalysisState;

import java.util.UUID;

/**
 * Data access for the jobs sent to the computer analysis service.
 */
public class ComputerAnalysisJobDao extends DAO<ComputerAnalysisJob> {

	public ComputerAnalysisJobDao() {
		super(ComputerAnalysisJob.class);
	}

	/**
	 * The job with the signature; null when there is none.
	 */
	public ComputerAnalysisJob findWithSignature(UUID signature) {
		return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.equal(root.get("signature"), signature));
		}), 1);
	}

	/**
	 * Puts every job that has neither succeeded nor failed back in the queue, so it runs again
	 * from the start.
	 */
	public void resetJobs() {
		for (ComputerAnalysisJob job : findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(root.get("state").in(AnalysisState.SUCCEEDED, AnalysisState.FAILED).not());
		}))) {
			job.setState(AnalysisState.QUEUED);
		}
	}
}
