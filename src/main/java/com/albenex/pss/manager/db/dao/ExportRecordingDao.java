package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.ExportRecording;
import com.albenex.pss.manager.model.ExportRecordingFilter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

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

	/**
	 * The recordings the filter matches, the latest recording start first (recordings without a
	 * start last), at most maxResults of them when it is given. The recording id, evidence id and
	 * states narrow the query; the filter's matches decides the start time range.
	 */
	public List<ExportRecording> find(ExportRecordingFilter filter, Integer maxResults) {
		List<ExportRecording> recordings = findMatching(filter);
		return maxResults == null || recordings.size() <= maxResults ? recordings : new ArrayList<>(recordings.subList(0, maxResults));
	}

	/** The number of recordings the filter matches. */
	public int count(ExportRecordingFilter filter) {
		return findMatching(filter).size();
	}

	private List<ExportRecording> findMatching(ExportRecordingFilter filter) {
		List<ExportRecording> recordings = findByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			if (filter != null && filter.recordingId != null) {
				predicates.add(builder.equal(root.get("recordingId"), filter.recordingId));
			}
			if (filter != null && filter.evidenceId != null) {
				predicates.add(builder.equal(root.get("evidenceId"), filter.evidenceId));
			}
			if (filter != null && filter.exportRecordingState != null && !filter.exportRecordingState.isEmpty()) {
				predicates.add(root.get("state").in(filter.exportRecordingState));
			}
			criteriaQuery.orderBy(builder.desc(root.get("recordingStartTime")), builder.desc(root.get("id")));
		}));
		if (filter != null) {
			recordings.removeIf(recording -> !filter.matches(recording));
		}
		recordings.sort(Comparator.comparing(ExportRecording::getRecordingStartTime, Comparator.nullsLast(Comparator.reverseOrder())));
		return recordings;
	}
}
