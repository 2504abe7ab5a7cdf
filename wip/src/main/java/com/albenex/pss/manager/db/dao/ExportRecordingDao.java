package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecordingFilter;

/**
 * Data access for the recordings made for exports.
 */
public class ExportRecordingDao extends DAO<ExportRecording> {

	public ExportRecordingDao() {
		super(ExportRecording.class);
	}

	/**
	 * The one recording with the filter's recording id; null when there is none.
	 */
	public ExportRecording findUniqueByFilter(ExportRecordingFilter filter) {
		return findUniqueByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			if (filter.recordingId != null) {
				predicates.add(builder.equal(root.get("recordingId"), filter.recordingId));
			}
			if (filter.evidenceId != null) {
				predicates.add(builder.equal(root.get("evidenceId"), filter.evidenceId));
			}
		}));
	}
}
