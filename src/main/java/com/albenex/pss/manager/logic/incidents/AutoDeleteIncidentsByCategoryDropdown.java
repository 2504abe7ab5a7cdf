/*
 * Collects incidents for auto-deletion when the category field is a single-choice dropdown,
 * running one set of queries for each category value in the policy map.
 * findIncidentsWithEnumCategoryForDeletion turns a value into an equality clause.
 * getFilterSetForType then pairs that clause with date clauses chosen by restriction type. Each
 * built filter is run with the category field loaded in the results. The default restriction runs
 * last, so its matches can be checked against those already collected.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory.FindDeleteParams;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.and;
import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.buildFilterWith;
import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.getDateExpression;
import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.getSearchFieldFor;
import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.getSearchStatementForLastUpdateTime;

public class AutoDeleteIncidentsByCategoryDropdown implements FindForCategoryDeletion {
    private final UiBundle.Accessor uiBundle;

    public AutoDeleteIncidentsByCategoryDropdown(UiBundle.Accessor uiBundle) {
        this.uiBundle = uiBundle;
    }

    @Override
    public List<IncidentSummary> findIncidentsForDeletion(FindDeleteParams params, CustomField field, Map<String, IncidentDeleteRestriction> policySet, IncidentDeleteRestriction defaultRestriction) throws ExpressionException {
        // Results are appended in the map's iteration order, and distinct only removes repeats
        // within the results for a single value.
        List<IncidentSummary> summary = new LinkedList<>();
        for (String value: policySet.keySet()) {
            findIncidentsWithEnumCategoryForDeletion(params, field, policySet.get(value), value).stream().distinct().forEach(summary::add);
        }
        if (defaultRestriction!=null) {
            // The default restriction is queried with an empty category value. A match is kept
            // only when no collected incident's signature contains its signature, so incidents
            // already picked up by a per-value pass are not added again.
            findIncidentsWithEnumCategoryForDeletion(params, field, defaultRestriction, "").stream().distinct()
                    .filter(e -> summary.stream().noneMatch(s -> s.signature.contains(e.signature)))
                    .forEach(summary::add);
        }
        return summary;
    }

    List<IncidentSummary> findIncidentsWithEnumCategoryForDeletion(FindDeleteParams params, CustomField categoryField, IncidentDeleteRestriction restriction, String categoryValue) throws ExpressionException {
        // Builds the category clause from the field name and value, so field Category and value
        // Theft give [Category] = 'Theft'. This clause goes into the parameter named
        // categoryValue, and the restriction's search field goes into the one named categoryName.
        // Each filter's result list is deduplicated as a whole before flattening.
        return getFilterSetForType(params, restriction, IncidentAutoDeleteUtil.getProtectionSecondsForOffset(restriction), "[%s] = '%s'".formatted(categoryField.getName(), categoryValue), getSearchFieldFor(restriction.getRestrictionType()))
                .stream()
                .map(IncidentFilter.Builder::build)
                .map(f -> findIncidentsWithFilter(params, categoryField, f))
                .distinct()
                .flatMap(Collection::stream)
                .toList();
    }

    List<IncidentFilter.Builder> getFilterSetForType(FindDeleteParams params, IncidentDeleteRestriction restriction, long restrictForSecs, String categoryValue, String categoryName) throws ExpressionException {
        // Media-start restrictions need two filters: incidents with clips are judged by clip time,
        // and incidents without clips by creation time. The other two types need one filter each.
        return switch (restriction.getRestrictionType()) {
            case sinceIncidentCreated -> Collections.singletonList(filterToGetByCreationTime(params, restrictForSecs, categoryValue, categoryName));
            case sinceIncidentUpdated -> Collections.singletonList(filterToGetByUpdateTimeOrDefaultToCreationTime(params, restrictForSecs, categoryValue, categoryName));
            case sinceEarliestIncidentMediaStart, sinceLatestIncidentMediaStart ->
                    List.of(filterForCategoryUsingClipTime(params, restrictForSecs, categoryValue, categoryName),
                                  defaultFilterForNoClips(params, restrictForSecs, categoryValue));
        };
    }


    private IncidentFilter.Builder filterToGetByCreationTime(FindDeleteParams params, long periodSeconds, String categoryValueSelect, String typeField) throws ExpressionException {
        String byCreationDate = getDateExpression(params, periodSeconds, typeField);
        String filterText = IncidentAutoDeleteUtil.and(categoryValueSelect, byCreationDate);
        return buildFilterWith(params, filterText, uiBundle);
    }

    private IncidentFilter.Builder filterToGetByUpdateTimeOrDefaultToCreationTime(FindDeleteParams params, long periodSeconds, String categoryValueSelect, String typeField) throws ExpressionException {
        String dateSearch = getDateExpression(params, periodSeconds, typeField);
        // The plain date clause is wrapped by getSearchStatementForLastUpdateTime, together with
        // the period and forecast days, before being joined with the category clause.
        String searchStatementForLastUpdateTime = getSearchStatementForLastUpdateTime(periodSeconds, params.forecastDays(), dateSearch);
        String complete = IncidentAutoDeleteUtil.and(categoryValueSelect, searchStatementForLastUpdateTime);
        return buildFilterWith(params, complete, uiBundle);
    }

    private IncidentFilter.Builder filterForCategoryUsingClipTime(FindDeleteParams params, long periodSeconds, String  categoryValueSelect, String typeField) throws ExpressionException {
        String expressionForLessThanLastProtectedDate = getDateExpression(params, periodSeconds, typeField);
        String categoryRequired = and(categoryValueSelect, expressionForLessThanLastProtectedDate);
        // withClipCount(">", 0) limits this filter to incidents holding at least one clip, leaving
        // clipless incidents to defaultFilterForNoClips.
        return buildFilterWith(params, categoryRequired, uiBundle).withClipCount(">",0);
    }

    private IncidentFilter.Builder defaultFilterForNoClips(FindDeleteParams params, long periodSeconds, String categoryValueSelect) throws ExpressionException {
        // The creation-time field is used whatever the restriction type, because an incident with
        // no clips has no clip time to measure from.
        String typeField = getSearchFieldFor(IncidentDeleteRestriction.RestrictionType.sinceIncidentCreated);
        String expressionForFieldLessThanCreationDate = getDateExpression(params, periodSeconds, typeField);
        String fullFindIfNoClipsText = and( categoryValueSelect, expressionForFieldLessThanCreationDate);
        return buildFilterWith(params, fullFindIfNoClipsText, uiBundle).withNoClips();
    }

    static List<IncidentSummary> findIncidentsWithFilter(FindDeleteParams params, CustomField category, IncidentFilter filter) {
        // Loads only the category field alongside each matching summary.
        return IncidentAutoDeleteUtil.findIncidentsWithFilterAndSpecifiedFields(params, filter, List.of(category));
    }
}
