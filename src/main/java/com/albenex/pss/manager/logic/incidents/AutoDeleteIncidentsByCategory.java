package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Finds incidents for a protect-by-category policy: each value of the selected category field has
 * its own restriction, and the default restriction covers the rest. A tag-list field is searched
 * by its tags, any other field by its single value.
 */
public class AutoDeleteIncidentsByCategory implements IncidentDeletionFinder {
    private final static Log LOG = Log.makeLog();
    private final UiBundle.Accessor uiBundle;

    public AutoDeleteIncidentsByCategory(UiBundle.Accessor uiBundle) {
        this.uiBundle = uiBundle;
    }

    @Override
    public List<IncidentSummary> findIncidentsToDelete(DeletionPolicy policy, IncidentFindForAutoDeleteFactory.FindDeleteParams params) {
        String categoryName = policy.getSelectedIncidentCategory();
        Optional<CustomField> field = categoryName == null ? Optional.empty() : params.getCustomField(categoryName);
        if (field.isEmpty()) {
            // A policy whose category field is gone deletes nothing.
            LOG.warn("Incident category field %s not found, no incidents are selected for deletion", categoryName);
            return Collections.emptyList();
        }
        FindForCategoryDeletion finder = field.get() instanceof CustomTagListField
                ? new AutoDeleteIncidentsByCategoryTaglist(uiBundle)
                : new AutoDeleteIncidentsByCategoryDropdown(uiBundle);
        try {
            return finder.findIncidentsForDeletion(params, field.get(),
                    policy.getIncidentDeletionPolicyForSelectedCategory(),
                    policy.getDefaultIncidentDeletionPolicyForSelectedCategory());
        } catch (ExpressionException e) {
            LOG.error(e, "Failure parsing filter expression for category %s, returning empty results", categoryName);
            return Collections.emptyList();
        }
    }
}
