/*
 * Contract for writing the goal and group changes held by the two accumulators to storage, along
 * with an audit record.
 */
package com.albenex.pss.manager.logic.recordingreview.goals.csvimport.service.parse;

import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GoalAccumulator;
import com.albenex.pss.manager.logic.recordingreview.goals.csvimport.model.GroupAccumulator;

public interface ImportPersistenceService {
	void saveAndAudit(GoalAccumulator goalAccumulator, GroupAccumulator groupAccumulator);

}
