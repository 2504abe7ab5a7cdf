package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.model.IncidentVideoClip;

/**
 * Data access for the video clips of incidents.
 */
public class IncidentVideoClipDao extends DAO<IncidentVideoClip> {

	public IncidentVideoClipDao() {
		super(IncidentVideoClip.class);
	}

	/**
	 * Streams every clip that carries an annotation configuration (redaction, burn-ins and
	 * transcription) to the processor, evicting each clip once processed.
	 */
	public void processAllRedactedClips(QueryResultProcessor<IncidentVideoClip> processor) {
		processResultsWithNoJoinsByCriteria(buildCriteriaQuery((builder, criteriaQuery, root, predicates) -> {
			predicates.add(builder.isNotNull(root.get("annotationConfig")));
			criteriaQuery.orderBy(builder.asc(root.get("id")));
		}), processor);
	}
}
