package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.util.Log;

import java.util.Collections;
import java.util.List;

import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.buildFilterWith;
import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.findIncidentsWithFilterAndSpecifiedFields;
import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.getDateExpression;

/**
 * Finds incidents for the advanced configuration, where the incidents' computed auto-delete field
 * holds the date each one is deleted on: those whose date has passed, or passes within the
 * forecast days.
 */
public class AutoDeleteIncidentsByField implements IncidentDeletionFinder {
    private final static Log LOG = Log.makeLog();
    private final UiBundle.Accessor uiBundle;

    public AutoDeleteIncidentsByField(UiBundle.Accessor uiBundle) {
        this.uiBundle = uiBundle;
    }

    @Override
    public List<IncidentSummary> findIncidentsToDelete(DeletionPolicy policy, IncidentFindForAutoDeleteFactory.FindDeleteParams params) {
        CustomField autoDeleteField = params.fieldSet().getVisibleFields().stream()
                .filter(CustomField::isComputedAutoDelete)
                .findFirst()
                .orElse(null);
        if (autoDeleteField == null) {
            // Without the field no incident has a deletion date, so none is deleted.
            LOG.warn("No incident auto delete field, no incidents are selected for deletion");
            return Collections.emptyList();
        }
        // The field holds the deletion date itself, so the period after it is zero.
        String expression = getDateExpression(params, 0, "[%s]".formatted(autoDeleteField.getName()));
        try {
            return findIncidentsWithFilterAndSpecifiedFields(params, buildFilterWith(params, expression, uiBundle).build(),
                    List.of(autoDeleteField));
        } catch (ExpressionException e) {
            LOG.error(e, "Failure parsing filter expression %s, returning empty results", expression);
            return Collections.emptyList();
        }
    }
}
