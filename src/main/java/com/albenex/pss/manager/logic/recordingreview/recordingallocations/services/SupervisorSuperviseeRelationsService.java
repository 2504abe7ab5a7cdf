package com.albenex.pss.manager.logic.recordingreview.recordingallocations.services;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Map;
import java.util.Set;

/**
 * Service responsible for all supervision relations between supervisors and supervisees.
 * Supervisors are those holding the RANDOM_REVIEW permission. The relations are computed
 * upon invocation of this service.
 */
public interface SupervisorSuperviseeRelationsService {
	/**
	 * Get all supervisors, all supervisees, and a mapping between the two.
	 */
	SupervisorSuperviseeRelations getSupervisorSuperviseeRelations();

	/**
	 * Get map between each supervisor and the entity IDs of all their supervisees.
	 */
	Map<PssUserOrGroup, Set<Long>> getSupervisorToSuperviseeIds(SupervisorSuperviseeRelations supervisorSuperviseeRelations);
}
