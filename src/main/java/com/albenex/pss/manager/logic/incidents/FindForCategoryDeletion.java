package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory.FindDeleteParams;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;

import java.util.List;
import java.util.Map;

/**
 * Finds the incidents to delete under a protect-by-category policy for one kind of category field
 * (single-choice dropdown or tag list): each category value has its own restriction, and the
 * default restriction applies to incidents in none of them.
 */
public interface FindForCategoryDeletion {

    List<IncidentSummary> findIncidentsForDeletion(FindDeleteParams params, CustomField field,
            Map<String, IncidentDeleteRestriction> policySet, IncidentDeleteRestriction defaultRestriction) throws ExpressionException;
}
