/*
 * Serves DeletionPolicyLogic in two ways. The display-name path selects the custom fields named as
 * category keys in the policy and copies their localised labels, and their list-value labels, into
 * the incident and media maps of the DTO. forecastNowAndThenFor counts incidents the policy would
 * delete now and about seven days ahead, using the finder chosen for the policy's configuration
 * type. It returns them as a Forecast, whose applyAdvancedConfigEstimation writes them into the
 * DTO.
 */
package com.albenex.pss.manager.logic.deletionpolicy;

import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.incidents.IncidentDeletionFinder;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomComputedAutoDeleteField;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeletionPolicy;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.DeletionPolicySettingsAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Fills custom field labels and deletion forecasts into the deletion policy ADTO.
 */
public class DeletionPolicyLogicAdtoFieldHelper {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;

    public DeletionPolicyLogicAdtoFieldHelper(Logic logic) {
        this.logic = logic;
    }

    void addInCustomFieldDisplayNames(DeletionPolicy deletionPolicy, DeletionPolicySettingsAdto adto) {
        // Labels follow the server locale from settings, not the locale passed to the forecast.
        CFLocale locale = CFLocale.fromServerLocale(logic.getSettings().getServerLocale());
        setIncidentDisplayNames(deletionPolicy, adto, locale);
        setMediaDisplayNames(deletionPolicy, adto, locale);
    }

    private void setIncidentDisplayNames(DeletionPolicy deletionPolicy, DeletionPolicySettingsAdto adto, CFLocale locale) {
        List<CustomField> applicableIncidentFieldList = getApplicableCustomFieldsForCategory(
          CustomFieldFamily.INCIDENT_ALL, deletionPolicy.getIncidentCategoryDefaultDeletionPolicies().keySet());
        updateLabelMaps(adto.incident.categoryDisplayNames, adto.incident.categoryValueDisplayNames, locale, applicableIncidentFieldList);
    }

    private void setMediaDisplayNames(DeletionPolicy deletionPolicy, DeletionPolicySettingsAdto adto, CFLocale locale) {
        List<CustomField> applicableMediaFieldList = getApplicableCustomFieldsForCategory(
          CustomFieldFamily.MEDIA, deletionPolicy.getMediaCategoryDefaultDeletionPolicies().keySet());
        updateLabelMaps(adto.media.categoryDisplayNames, adto.media.categoryValueDisplayNames, locale, applicableMediaFieldList);
    }

    /**
     * Only custom fields whose name is a key of the policy's category map are kept. A field name
     * with no matching custom field is left out.
     */
    private List<CustomField> getApplicableCustomFieldsForCategory(CustomFieldFamily family, Set<String> fieldNamesToFind) {
        return logic.customFieldsLogic()
          .getCustomFields(family, false)
          .stream()
          .filter(x -> fieldNamesToFind.contains(x.getName()))
          .toList();
    }

    private void updateLabelMaps(Map<String, String> categoryDisplayNames,
                                 Map<String, Map<String, String>> categoryValueDisplayNames,
                                 CFLocale locale, List<CustomField> applicableMediaFieldList) {
        streamThroughAndAddFieldNameLabels(categoryDisplayNames, locale, applicableMediaFieldList);

        // Only list-type fields get value labels. A null value list counts as empty.
        applicableMediaFieldList.stream()
          .filter(cf-> !Optional.ofNullable(cf.getListValues()).orElse(Collections.emptyList()).isEmpty())
          .forEach(cf -> addValueLabelsIntoAdto(categoryValueDisplayNames, locale, cf));
    }

    /**
     * A field is added only when its label is non-empty and differs from its name. For example, a
     * field "colour" labelled "Colour" is added, but one labelled "colour" is not.
     */
    private void streamThroughAndAddFieldNameLabels(Map<String, String> categoryDisplayNames, CFLocale locale,
                                                    List<CustomField> applicableMediaFieldList) {
        applicableMediaFieldList.stream()
          .filter(x -> {
              String label = x.getLabel(locale);
              return StringUtil.isNotEmpty(label) && !label.equals(x.getName());})
          .forEach(x -> categoryDisplayNames.put(x.getName(), x.getLabel(locale)));
    }

    /**
     * Any existing entry for the field is replaced with a new map. A field whose values all lack
     * distinct labels still gets an empty map.
     */
    private void addValueLabelsIntoAdto(Map<String, Map<String, String>> adtoField, CFLocale locale, CustomField cf) {
        adtoField.put(cf.getName(), new HashMap<>());
        cf.getListValues().forEach((String value) -> {
            String displayName =  cf.getConfig().getValueLabel(value, locale);
            if (StringUtil.isNotEmpty(displayName) && !value.equals(displayName))
                adtoField.get(cf.getName()).put(value, displayName);
        });
    }

    record Forecast(Optional<CustomFieldAdto> autoDeleteField, int deleteNow, int delete7Days) {

        void applyAdvancedConfigEstimation(DeletionPolicySettingsAdto adto) {
            // If no auto-delete field is present, the DTO keeps its existing field value, but both
            // counts are always overwritten.
            autoDeleteField.ifPresent(x -> adto.autoDeleteIncidentsAutoDeleteField = x);
            adto.autoDeleteIncidentsForecast0 = deleteNow;
            adto.autoDeleteIncidentsForecast7 = delete7Days;
        }
    }

    /**
     * For advanced_config a computed auto-delete field is required. Without one, the forecast is
     * zero for both counts and no query runs.
     */
    Forecast forecastNowAndThenFor(DeletionPolicy deletionPolicy, PssVisit visit, CFLocale locale) {
        CustomFieldSet fieldSet = logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);

        IncidentDeletionPolicy.ConfigurationType type = deletionPolicy.getIncidentRetentionConfigurationType();
        CustomFieldAdto autoDeleteIncidentField = null;
        if (type.equals(IncidentDeletionPolicy.ConfigurationType.advanced_config)) {
            CustomComputedAutoDeleteField possibleField = fieldSet.findComputedAutoDeleteField();
            if(possibleField == null) {
                LOG.warn(" Configured to forecast using advanced_config for incident deletion, but no auto delete field found");
                return new Forecast(Optional.empty(), 0, 0);
            }
            autoDeleteIncidentField = CustomFieldAdto.create(
                    possibleField, visit, null, locale, true);
        }

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            IncidentDeletionFinder deleteMethod = new IncidentFindForAutoDeleteFactory(logic.getServerBundle()).getFindMethod(type);

            // The two parameter sets differ only in the 0 and 7 passed, and the same finder and
            // policy are run with each.
            var rightNow = new IncidentFindForAutoDeleteFactory.FindDeleteParams(ctxt, fieldSet, 50, null,
                                                                                 true, 0, List.of());

            int next0DaysDeleteCount = deleteMethod.findIncidentsToDelete(
                    deletionPolicy, rightNow).size();

            var next7days = new IncidentFindForAutoDeleteFactory.FindDeleteParams(ctxt, fieldSet, 50, null,
                                                                                 true, 7, List.of());
            int next7DaysDeleteCount = deleteMethod.findIncidentsToDelete(
                    deletionPolicy, next7days).size();

            // The field is null for any type other than advanced_config, so the Optional is empty
            // then.
            return new Forecast(Optional.ofNullable(autoDeleteIncidentField),
                                next0DaysDeleteCount, next7DaysDeleteCount);
        }
    }

}
