package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import java.util.List;

/**
 * One way of picking the incidents that a deletion policy deletes (by time, by field, by
 * category, or none); chosen by IncidentFindForAutoDeleteFactory for the policy's configuration
 * type.
 */
@FunctionalInterface
public interface IncidentDeletionFinder {

    /**
     * The incidents the policy deletes now, or within the forecast days of the params when
     * previewing.
     */
    List<IncidentSummary> findIncidentsToDelete(DeletionPolicy policy, IncidentFindForAutoDeleteFactory.FindDeleteParams params);
}
