/*
 * Works out which deletion restriction from a category-based deletion policy applies to one
 * incident, and the date that restriction allows deletion. The entry method reads the incident's
 * value for the policy's selected category field and falls back to the category default when no
 * value is set. Otherwise it maps each value to its configured restriction, keeps the longest
 * restriction of each kind, and compares the kinds by the deletion date each one yields. Dates are
 * counted from creation, last edit, or the earliest or latest clip start, depending on the
 * restriction type.
 */
package com.albenex.pss.manager.logic.incidents;

import com.albenex.pss.manager.db.dao.IncidentDao;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.IncidentDeleteRestriction;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;

public class IncidentDeletionInfoDelegate {
    /**
     * Shared package-visible instance; the class holds no state, so one instance can serve every
     * caller.
     */
    static IncidentDeletionInfoDelegate INSTANCE = new IncidentDeletionInfoDelegate();

    /**
     * Returns null when no restriction applies: the category has no specific policies, the field
     * is unknown to the field set, or the field type yields no values.
     */
    public IncidentDeleteRestriction determineApplicableCategoryRestrictionIfAny(IncidentSummary incident,
                                                                                 DeletionPolicy deletionPolicy,
                                                                                 CustomFieldSet fieldSet) {
        var category = deletionPolicy.getSelectedIncidentCategory();
        // Category names match case-insensitively here, and in both policy maps below; the first
        // match wins.
        var fieldValue = incident.fieldValues.entrySet().stream()
                .filter(e -> StringUtil.areEqualIgnoringCase(e.getKey(), category)).findFirst().orElse(null);
        // An incident with no value, or empty text, for the category uses the default restriction
        // configured for that category, or null if none is configured.
        if ((fieldValue == null) || StringUtil.isEmpty(fieldValue.getValue().getText())) {
            var defaultProtection = deletionPolicy.getIncidentCategoryDefaultDeletionPolicies().entrySet().stream()
                    .filter(e -> StringUtil.areEqualIgnoringCase(e.getKey(), category)).findFirst().orElse(null);
            return (defaultProtection != null) ? defaultProtection.getValue() : null;
        }

        var policies = getPoliciesForCategory(deletionPolicy, category);
        if (policies == null) {
            return null;
        }
        var field = fieldSet.findField(category, true);
        if (field == null) {
            return null;
        }

        String[] propertyValues;
        if (field.isEnumeration()) {
            propertyValues = new String[]{fieldValue.getValue().getText()};
        } else if (field.isTagList()) {
            propertyValues = CustomTagListField.getTagValues(fieldValue.getValue());
        } else {
            // Field types other than enumeration and tag list give no values, so every restriction
            // stays null and the result is null.
            propertyValues = new String[]{};
        }
        var categoryRestrictions = calculateCategoryRestriction(policies.getValue(), propertyValues);
        return findMostRestrictive(incident, categoryRestrictions);
    }

    /**
     * Picks the kind whose deletion date is latest, so the incident is kept longest: creation
     * first, then start media, then end media, each replacing the current choice only when
     * strictly later; for example, creation giving the 10th and start media the 20th selects start
     * media. A kind with no current date is taken unconditionally.
     */
    IncidentDeleteRestriction findMostRestrictive(IncidentSummary incident,
                                                  IncidentDeletionInfo.IncidentCategoryRestrictions categoryRestrictions) {
        IncidentDeleteRestriction mostRestrictive = null;
        Date restrictionDate = null;
        if (categoryRestrictions.hasCreationRestriction()) {
            mostRestrictive = categoryRestrictions.creationRestriction().restriction();
            restrictionDate = calculateDeletionDate(incident, mostRestrictive);
        }
        if (categoryRestrictions.hasStartMediaRestriction()) {
            var startMediaRestriction = categoryRestrictions.startMediaRestriction().restriction();
            var startMediaDate = calculateDeletionDate(incident, startMediaRestriction);
            if ((restrictionDate == null) || ((startMediaDate != null) && startMediaDate.after(restrictionDate))) {
                mostRestrictive = startMediaRestriction;
                restrictionDate = startMediaDate;
            }
        }
        if (categoryRestrictions.hasEndMediaRestriction()) {
            var endMediaRestriction = categoryRestrictions.endMediaRestriction().restriction();
            var endMediaDate = calculateDeletionDate(incident, endMediaRestriction);
            if ((restrictionDate == null) || ((endMediaDate != null) && endMediaDate.after(restrictionDate))) {
                mostRestrictive = endMediaRestriction;
            }
        }
        return mostRestrictive;
    }

    /**
     * Looks up the per-value restriction map for the category; the returned entry's value maps
     * field values to restrictions.
     */
    Map.Entry<String, Map<String, IncidentDeleteRestriction>> getPoliciesForCategory(DeletionPolicy deletionPolicy, String category) {
        return deletionPolicy.getIncidentCategorySpecificDeletionPolicies().entrySet().stream()
                .filter(e -> StringUtil.areEqualIgnoringCase(e.getKey(), category)).findFirst().orElse(null);
    }

    /**
     * Value lookups in the policy map are exact and case-sensitive, unlike the category lookup;
     * empty values and values with no restriction are skipped. The default branch covers
     * sinceIncidentUpdated, which gets no per-value handling here. Latest-media restrictions fill
     * the end-media slot and earliest-media restrictions fill the start-media slot.
     */
    IncidentDeletionInfo.IncidentCategoryRestrictions calculateCategoryRestriction(Map<String, IncidentDeleteRestriction> retentionPolicy,
                                                                                    String[] propertyValues) {
        IncidentDeletionInfo.IncidentCategoryRestrictionDetail creationRestriction = null;
        IncidentDeletionInfo.IncidentCategoryRestrictionDetail endMediaRestriction = null;
        IncidentDeletionInfo.IncidentCategoryRestrictionDetail startMediaRestriction = null;
        for (var value : propertyValues) {
            if (StringUtil.isEmpty(value)) {
                continue;
            }
            var restriction = retentionPolicy.get(value);
            if (restriction != null) {
                switch (restriction.getRestrictionType()) {
                    case sinceIncidentCreated ->
                            creationRestriction = pickCreationRestriction(creationRestriction, restriction, value);
                    case sinceLatestIncidentMediaStart ->
                            endMediaRestriction = pickLatestMediaRestriction(endMediaRestriction, restriction, value);
                    case sinceEarliestIncidentMediaStart ->
                            startMediaRestriction = pickEarliestMediaRestriction(startMediaRestriction, restriction, value);
                    default -> {
                    }
                }
            }
        }

        return new IncidentDeletionInfo.IncidentCategoryRestrictions(creationRestriction, startMediaRestriction, endMediaRestriction);
    }

    /**
     * A zero duration never replaces anything, and ties keep the earlier value; for example, tags
     * "A" with 30 days then "B" with 90 days select "B".
     */
    IncidentDeletionInfo.IncidentCategoryRestrictionDetail pickCreationRestriction(
            IncidentDeletionInfo.IncidentCategoryRestrictionDetail current,
            IncidentDeleteRestriction candidate,
            String propertyValue) {
        var duration = candidate.getRetainSinceIncidentCreated();
        if (duration.isZero()) {
            return current;
        }
        if ((current == null) || (duration.compareTo(current.restriction().getRetainSinceIncidentCreated()) > 0)) {
            return new IncidentDeletionInfo.IncidentCategoryRestrictionDetail(candidate, propertyValue);
        }
        return current;
    }

    /**
     * Same selection rule as pickCreationRestriction, comparing the earliest-media-start
     * durations.
     */
    IncidentDeletionInfo.IncidentCategoryRestrictionDetail pickEarliestMediaRestriction(
            IncidentDeletionInfo.IncidentCategoryRestrictionDetail current,
            IncidentDeleteRestriction candidate,
            String propertyValue) {
        var duration = candidate.getRetainSinceIncidentEarliestStartTimeOfMediaInIncident();
        if (duration.isZero()) {
            return current;
        }
        if ((current == null) || (duration.compareTo(current.restriction().getRetainSinceIncidentEarliestStartTimeOfMediaInIncident()) > 0)) {
            return new IncidentDeletionInfo.IncidentCategoryRestrictionDetail(candidate, propertyValue);
        }
        return current;
    }

    /**
     * Same selection rule, comparing the latest-media-start durations.
     */
    IncidentDeletionInfo.IncidentCategoryRestrictionDetail pickLatestMediaRestriction(
            IncidentDeletionInfo.IncidentCategoryRestrictionDetail current,
            IncidentDeleteRestriction candidate,
            String propertyValue) {
        var duration = candidate.getRetainSinceIncidentLatestStartTimeOfMediaInIncident();
        if (duration.isZero()) {
            return current;
        }
        if ((current == null) || (duration.compareTo(current.restriction().getRetainSinceIncidentLatestStartTimeOfMediaInIncident()) > 0)) {
            return new IncidentDeletionInfo.IncidentCategoryRestrictionDetail(candidate, propertyValue);
        }
        return current;
    }

    public Date calculateDeletionDate(IncidentSummary incident, IncidentDeleteRestriction protection) {
        if (protection == null) {
            return null;
        }
        var protectionPeriod = IncidentAutoDeleteUtil.getProtectionSecondsForOffset(protection);
        // Computed up front because it is the result for creation-based restrictions and the
        // fallback for media-based ones when the incident has no clips. Offsets use the JVM
        // default time zone and locale.
        var defaultByCreationTime = DateUtil.nSecondsAfter(incident.creationTimeStamp, protectionPeriod, TimeZone.getDefault(), Locale.getDefault());

        return switch (protection.getRestrictionType()) {
            case sinceIncidentCreated -> defaultByCreationTime;
            // An incident never edited has a null edit timestamp, so the creation timestamp is
            // used instead.
            case sinceIncidentUpdated -> DateUtil.nSecondsAfter(Optional.ofNullable(incident.editTimeStamp).orElse(incident.creationTimeStamp),
                    protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
            case sinceEarliestIncidentMediaStart -> incident.clips.isEmpty()
                    ? defaultByCreationTime
                    : DateUtil.nSecondsAfter(earliest(incident.clips), protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
            case sinceLatestIncidentMediaStart -> incident.clips.isEmpty()
                    ? defaultByCreationTime
                    : DateUtil.nSecondsAfter(latest(incident.clips), protectionPeriod, TimeZone.getDefault(), Locale.getDefault());
        };
    }

    /**
     * Sorts a copy so the caller's list keeps its order; callers must pass a non-empty list whose
     * clips all have start timestamps, since natural ordering is used.
     */
    Date earliest(List<IncidentDao.IncidentClipRow> clips) {
        var copyClips = new ArrayList<>(clips);
        copyClips.sort(Comparator.comparing(c -> c.startTimeStamp));
        return copyClips.get(0).startTimeStamp;
    }

    /**
     * Same as earliest but takes the last element after sorting, which is the latest clip start.
     */
    Date latest(List<IncidentDao.IncidentClipRow> clips) {
        var copyClips = new ArrayList<>(clips);
        copyClips.sort(Comparator.comparing(c -> c.startTimeStamp));
        return copyClips.get(copyClips.size() - 1).startTimeStamp;
    }
}
