/*
 * Chooses the strategy that finds incidents to auto-delete for the configured policy type, passing
 * each strategy the shared UI text accessor. FindDeleteParams carries the query context, field
 * set, paging, preview and forecast settings that are handed to a finder. The never_delete type
 * gets a finder that returns an empty list, so callers can treat every type the same way.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class IncidentFindForAutoDeleteFactory {

    public record FindDeleteParams(PssHibernateThreadContext ctxt,
                                   CustomFieldSet fieldSet,
                                   int limit,
                                   Integer offset,
                                   boolean forPreview,
                                   int forecastDays,
                                   List<CustomField> includedCustomFields) {
        /**
         * Searches only the visible fields, with an exact case-sensitive name match; hidden fields
         * are never found.
         */
        Optional<CustomField> getCustomField(String name) {
            return fieldSet.getVisibleFields().stream().filter(f -> f.getName().equals(name)).findFirst();
        }
    }

    private final UiBundle.Accessor uiBundle;

    public IncidentFindForAutoDeleteFactory(UiBundle.Accessor uiBundle) {
        this.uiBundle = uiBundle;
    }

    public IncidentDeletionFinder getFindMethod(IncidentDeletionPolicy.ConfigurationType deletionType) {

        return switch (deletionType) {
            case delete_after_time -> new AutoDeleteIncidentsByTime(uiBundle);
            case advanced_config -> new AutoDeleteIncidentsByField(uiBundle);
            case protect_by_category -> new AutoDeleteIncidentsByCategory(uiBundle);
            case never_delete -> (policy, params) -> Collections.emptyList();
        };
    }

}
