/*
 * Collects incidents for auto-deletion when the category field holds a list of tags, filtering
 * partly in the query and partly in Java. deleteBasedOnDefault queries incidents matching none of
 * the field's list values and applies the default restriction. findIncidentsWithTagsToDelete
 * queries incidents matching any list value and applies the restrictions of their tags. Both page
 * through results with findIterateAndFilter and drop incidents carrying a tag outside the list
 * values. Both then compare each protection end time with now plus the forecast days.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.incident.ExpressionException;
import com.albenex.pss.manager.logic.incidents.IncidentFindForAutoDeleteFactory.FindDeleteParams;
import com.albenex.pss.manager.model.IncidentFilter;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static com.albenex.pss.manager.logic.incidents.IncidentAutoDeleteUtil.getProtectionSecondsForOffset;
import static com.albenex.pss.util.DateUtil.getNow;
import static com.albenex.pss.util.DateUtil.nDaysAfter;
import static com.albenex.pss.util.DateUtil.nSecondsAfter;

public class AutoDeleteIncidentsByCategoryTaglist implements FindForCategoryDeletion {
    private final UiBundle.Accessor uiBundle;

    public AutoDeleteIncidentsByCategoryTaglist(UiBundle.Accessor uiBundle) {
        this.uiBundle = uiBundle;
    }

    @Override
    public List<IncidentSummary> findIncidentsForDeletion(FindDeleteParams params, CustomField field, Map<String, IncidentDeleteRestriction> policySet, IncidentDeleteRestriction defaultRestriction) throws ExpressionException {
        List<IncidentSummary> toDeleteByDefault = deleteBasedOnDefault(params, field, defaultRestriction);
        List<IncidentSummary> toDeleteByTag = findIncidentsWithTagsToDelete(params, field, policySet);
        // Tag-based results come first, so when both passes return the same incident, distinct
        // keeps the tag-based copy.
        return Stream.concat(toDeleteByTag.stream(), toDeleteByDefault.stream()).distinct().toList();
    }

    private List<IncidentSummary> deleteBasedOnDefault(FindDeleteParams params, CustomField field, IncidentDeleteRestriction defaultRestriction) throws ExpressionException {
        // The query excludes incidents matching any list value, and the handler drops those with
        // unknown tags. What remains is deleted only once the default restriction's protection has
        // ended.
        Handler handler = found -> found.stream()
                .filter(incident -> doesNotHaveUnknownTag(field, incident.fieldValues.get(field.getName())))
                .filter(incident -> shouldDeleteBasedOnRestriction(incident, defaultRestriction, params.forecastDays()))
                .toList();
        return  findIterateAndFilter(filterBlankOrUnknownOnly(params, field), field, params, handler);
    }

    private List<IncidentSummary> findIncidentsWithTagsToDelete(FindDeleteParams params, CustomField field, Map<String, IncidentDeleteRestriction> policySet) throws ExpressionException {
        Handler handler = found -> found.stream()
                .filter(incident -> doesNotHaveUnknownTag(field, incident.fieldValues.get(field.getName())))
                .filter(incident -> shouldDelete(incident, toTags(incident.fieldValues.get(field.getName()).getText()), policySet, params.forecastDays()))
                .toList();
        return findIterateAndFilter(filterKnownTagsOnly(params, field), field, params, handler);
    }

    private List<IncidentSummary> findIterateAndFilter(IncidentFilter findFilter, CustomField field, FindDeleteParams params, Handler handler) {
        LinkedList<IncidentSummary> toDelete = new LinkedList<>();
        // Pages hold 100 rows, so 250 matches are read as 100, 100 and 50, and the short third
        // page ends the loop. Exactly 200 matches need a third, empty query.
        int returnLimit = 100, offset=0;
        // The handlers read the tag field from each summary's fieldValues, so it is loaded in
        // addition to the caller's included custom fields.
        List<CustomField> fieldsRequiredInResult = Stream.concat(params.includedCustomFields().stream(), Stream.of(field)).toList();
        boolean more;
        // Page through the results until a short page shows there are no more
        do {
            List<IncidentSummary> found = params.ctxt().db.incidents.find(
                    findFilter, returnLimit, offset, IncidentDao.DEFAULT_ORDER, true, fieldsRequiredInResult, true
            );
            toDelete.addAll(handler.extractDeleteList(found));
            more = found.size() >= returnLimit;
            offset+=returnLimit;
        } while (more);
        return toDelete;
    }

    private IncidentFilter filterBlankOrUnknownOnly(FindDeleteParams params, CustomField field) throws ExpressionException {
        // Builds one negated contains clause per list value, joined by AND. For example, values
        // red and blue on field Tags give ( not(contains( [Tags], "red") )  AND  not(contains(
        // [Tags], "blue") ) ).
        String blankOrUnknown = "("+ field.getListValues().stream()
                .map(value -> " not(contains( [%s], \"%s\") ) ".formatted(tagSearchName(field), value))
                .collect(Collectors.joining(" AND "))+")";
        return IncidentAutoDeleteUtil.buildFilterWith(params, blankOrUnknown, uiBundle).build();
    }

    private String tagSearchName(CustomField field) {
        return field.getName();
    }

    private IncidentFilter filterKnownTagsOnly(FindDeleteParams params, CustomField field) throws ExpressionException {
        // Has the same shape as filterBlankOrUnknownOnly, but the clauses are positive and joined
        // by OR, so any single list value matches.
        String onlyKnown = "("+ field.getListValues().stream()
                .map(v -> "contains( [%s], \"%s\" )".formatted(tagSearchName(field), v))
                .collect(Collectors.joining( " OR " ))+")";
        return IncidentAutoDeleteUtil.buildFilterWith(params, onlyKnown, uiBundle).build();
    }

    private boolean doesNotHaveUnknownTag(CustomField field, Variant value) {
        // A missing value counts as having no unknown tags. With list values a and b, a stored
        // ["a", "c"] returns false because c is not a list value.
        if (value == null) return true;
        List<String> knownTagValues = field.getListValues();
        return toTags(value.getText()).stream()
                .filter(s -> !knownTagValues.contains(s))
                .findFirst().isEmpty();
    }

    private boolean shouldDeleteBasedOnRestriction(IncidentSummary incident, IncidentDeleteRestriction protection, int forecastDays) {
        // A positive forecastDays moves the check into the future, so the result reflects what
        // will be deletable that many days from now.
        final Date timeOfConsideringDeletion = forecastDays > 0 ?
                nDaysAfter(getNow(), forecastDays, TimeZone.getDefault(), Locale.getDefault()) :
                getNow();
        Long protectionPeriod = getProtectionSecondsForOffset(protection);
        Date defaultByCreationTime = nSecondsAfter(incident.creationTimeStamp, protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
        // The base time depends on the type: creation time; last edit, or creation when no edit
        // time is set; or the earliest or latest clip start, or creation when there are no clips.
        Date protectionEnds= switch (protection.getRestrictionType()) {
            case sinceIncidentCreated -> defaultByCreationTime;
            case sinceIncidentUpdated ->
                    nSecondsAfter(Optional.ofNullable(incident.editTimeStamp).orElse(incident.creationTimeStamp), protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
            case sinceEarliestIncidentMediaStart ->
                    incident.clips.isEmpty() ? defaultByCreationTime : nSecondsAfter(earliest(incident.clips), protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
            case sinceLatestIncidentMediaStart ->
                    incident.clips.isEmpty() ? defaultByCreationTime : nSecondsAfter(latest(incident.clips), protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
        };
        // Take an incident created on day 0 with a 30-day period, checked on day 26 with 5
        // forecast days. Protection ends on day 30 and the consideration time is day 31, so
        // isAfter is false and the incident qualifies.
        return ! DateUtil.isAfter(protectionEnds, timeOfConsideringDeletion);
    }

    private boolean shouldDelete(IncidentSummary incident, List<String> values, Map<String, IncidentDeleteRestriction> policySet, int forecastDays) {
        // Every policy whose key appears among the incident's tags must allow deletion, so one
        // still-protecting tag keeps the incident. If no key matches, noneMatch on the empty
        // stream returns true.
        return policySet.entrySet().stream()
                .filter(e -> values.contains(e.getKey()))
                .map(Map.Entry::getValue)
                .noneMatch(protection -> !shouldDeleteBasedOnRestriction(incident, protection, forecastDays));
    }

    private Date earliest(List<IncidentDao.IncidentClipRow> clips) {
        // Sorting a copy leaves incident.clips in its order. Callers only reach this method with a
        // non-empty list, so get(0) has an element.
        ArrayList<IncidentDao.IncidentClipRow> copyClips = new ArrayList<>(clips);
        copyClips.sort(Comparator.comparing(c -> c.startTimeStamp));
        return copyClips.get(0).startTimeStamp;
    }

    private Date latest(List<IncidentDao.IncidentClipRow> clips) {
        ArrayList<IncidentDao.IncidentClipRow> copyClips = new ArrayList<>(clips);
        copyClips.sort(Comparator.comparing(c -> c.startTimeStamp));
        return copyClips.get(copyClips.size()-1).startTimeStamp;
    }

    // Splits a stored tag list value such as ["a", "b"] into its non-blank tags
    private List<String> toTags(String text) {
        // Strips the first [ and every ], splits on commas, then removes double quotes and trims.
        // For example, ["x", "", "y"] yields x and y, with the blank dropped.
        return Arrays.stream(text.replaceFirst("\\[","").replaceAll("]","").split(","))
                .map(s -> s.replaceAll("\"","").trim())
                .filter(StringUtil::isNotEmptyIncludingWhitespace)
                .toList();
    }

    @FunctionalInterface
    interface Handler {
        /**
         * Called once per page of query results, returning the part of that page to delete.
         */
        List<IncidentSummary> extractDeleteList(List<IncidentSummary> found);

    }
}
