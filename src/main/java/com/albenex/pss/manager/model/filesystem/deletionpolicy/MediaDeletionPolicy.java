/*
 * Holds the settings that decide when stored media may be deleted automatically, and turns them
 * into a readable text summary. Four time-based protections (after recording, after offload, after
 * removal from an incident, after a delete request) each live in a ToggledTimeRestriction that
 * pairs an on/off flag with a number of seconds. The public getters and setters for those
 * protections forward to these objects instead of to fields of their own. Category protection
 * pairs a selected category name with two maps keyed by that name: one from field values to
 * restrictions, one holding a default restriction. getSummary assembles its text through three
 * private helpers, and equals and hashCode compare every instance field.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.time.Duration;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Implements Serializable, so the serialVersionUID below must stay unchanged for instances
 * serialized earlier to still load.
 */
public class MediaDeletionPolicy implements Serializable
{
    private static final long serialVersionUID = 6182420094208977192L;
    private boolean forceDeleteFootage;
    /**
     * Seconds after recording at which summarizeForceDelete reports that media is always deleted;
     * it is reported only while forceDeleteFootage is true.
     */
    private long forceDeleteSecsAfterRecord;
    private boolean keepNonExportedFootage;
    private boolean keepRecordingFootage;
    /**
     * Each restriction starts as a no-arg instance so the delegating getters and setters work on a
     * default-constructed policy; the full constructor replaces all four.
     */
    private ToggledTimeRestriction keepAfterRecord = new ToggledTimeRestriction();
    private ToggledTimeRestriction keepAfterOffload = new ToggledTimeRestriction();
    private ToggledTimeRestriction keepAfterRemovedFromIncident = new ToggledTimeRestriction();
    private ToggledTimeRestriction keepAfterDeleteRequested = new ToggledTimeRestriction();
    private boolean enableBookmarkedFootage;
    private boolean autoDeleteBookmarkedFootage;
    /**
     * Seconds after recording that bookmarked media is kept; the summary reports it only when
     * enableBookmarkedFootage and autoDeleteBookmarkedFootage are both true.
     */
    private long keepBookmarkedForSecsAfterRecord;
    private boolean protectByCategory = false;
    /**
     * Key into both category maps; the constructor and setSelectedCategory pass it through
     * StringUtil.trimToEmpty before storing it.
     */
    private String selectedCategory;
    /**
     * Outer key is a category name, inner key a value of that category. The LinkedHashMap keeps
     * insertion order, which setMediaCategorySpecificDeletionPolicies relies on when it picks the
     * first category as the selection.
     */
    private LinkedHashMap<String, Map<String, MediaCategoryRestriction>> mediaCategorySpecificDeletionPolicies = new LinkedHashMap<>();
    /**
     * One restriction per category name, which the summary reports as the rule for a blank value.
     */
    private Map<String, MediaCategoryRestriction> mediaCategoryDefaultDeletionPolicies = new HashMap<>();

    /**
     * Leaves every field at its initializer: flags false, seconds zero, the four restrictions at
     * their no-arg defaults and both maps empty.
     */
    public MediaDeletionPolicy() {
    }

    /**
     * Each keepForSecs... value is paired with a flag listed further down into one
     * ToggledTimeRestriction, for example autoDeleteOffloadDate with keepForSecsAfterDownload.
     * Both maps are stored as given, so later changes through the caller's references show up
     * here. Unlike the setter, this constructor does not pick the first category when
     * selectedCategory is blank.
     */
    public MediaDeletionPolicy(long keepForSecsAfterRecord,
                               long keepForSecsAfterRemovedFromIncident,
                               long keepForSecsAfterDeleteRequested,
                               long keepForSecsAfterDownload,
                               boolean forceDeleteFootage,
                               long forceDeleteSecsAfterRecord,
                               boolean keepNonExportedFootage,
                               boolean keepRecordingFootage,
                               boolean enableBookmarkedFootage,
                               boolean autoDeleteBookmarkedFootage,
                               long keepBookmarkedForSecsAfterRecord,
                               boolean autoDeleteRecordingDate,
                               boolean autoDeleteOffloadDate,
                               boolean protectFootageAfterRemovedFromIncident,
                               boolean protectFootageAfterDeleteRequested,
                               boolean protectByCategory,
                               String selectedCategory,
                               LinkedHashMap<String, Map<String, MediaCategoryRestriction>> mediaCategorySpecificDeletionPolicies,
                               Map<String, MediaCategoryRestriction> mediaCategoryDefaultDeletionPolicies) {
        this.forceDeleteFootage = forceDeleteFootage;
        this.forceDeleteSecsAfterRecord = forceDeleteSecsAfterRecord;
        this.keepNonExportedFootage = keepNonExportedFootage;
        this.keepRecordingFootage = keepRecordingFootage;
        this.enableBookmarkedFootage = enableBookmarkedFootage;
        this.autoDeleteBookmarkedFootage = autoDeleteBookmarkedFootage;
        this.keepBookmarkedForSecsAfterRecord = keepBookmarkedForSecsAfterRecord;
        this.protectByCategory = protectByCategory;
        this.selectedCategory = StringUtil.trimToEmpty(selectedCategory);
        this.mediaCategorySpecificDeletionPolicies = mediaCategorySpecificDeletionPolicies;
        this.mediaCategoryDefaultDeletionPolicies = mediaCategoryDefaultDeletionPolicies;
        this.keepAfterRecord = new ToggledTimeRestriction(autoDeleteRecordingDate, keepForSecsAfterRecord);
        this.keepAfterOffload = new ToggledTimeRestriction(autoDeleteOffloadDate, keepForSecsAfterDownload);
        this.keepAfterRemovedFromIncident = new ToggledTimeRestriction(protectFootageAfterRemovedFromIncident, keepForSecsAfterRemovedFromIncident);
        this.keepAfterDeleteRequested = new ToggledTimeRestriction(protectFootageAfterDeleteRequested, keepForSecsAfterDeleteRequested);
    }


    /**
     * Writes through the setters, so the seconds and flags land in this object's own
     * ToggledTimeRestriction instances. The two maps are assigned by reference, so both policies
     * share them afterwards. Because setSelectedCategory runs before
     * setMediaCategorySpecificDeletionPolicies, the first-key fallback applies only when the other
     * policy's selected category is blank.
     */
    public void copyFrom(MediaDeletionPolicy other) {
        setKeepForSecsAfterRecord(other.getKeepForSecsAfterRecord());
        setKeepForSecsAfterRemovedFromIncident(other.getKeepForSecsAfterRemovedFromIncident());
        setKeepForSecsAfterDeleteRequested(other.getKeepForSecsAfterDeleteRequested());
        setKeepForSecsAfterDownload(other.getKeepForSecsAfterDownload());
        setForceDeleteFootage(other.isForceDeleteFootage());
        setForceDeleteSecsAfterRecord(other.getForceDeleteSecsAfterRecord());
        setKeepNonExportedFootage(other.isKeepNonExportedFootage());
        setKeepRecordingFootage(other.isKeepRecordingFootage());
        setEnableBookmarkedFootage(other.isEnableBookmarkedFootage());
        setAutoDeleteBookmarkedFootage(other.isAutoDeleteBookmarkedFootage());
        setKeepBookmarkedForSecsAfterRecord(other.getKeepBookmarkedForSecsAfterRecord());
        setAutoDeleteRecordingDate(other.isAutoDeleteRecordingDate());
        setAutoDeleteOffloadDate(other.isAutoDeleteOffloadDate());
        setProtectFootageRemovedFromIncident(other.isProtectFootageRemovedFromIncident());
        setWhetherToProtectFootageAfterDeletionRequest(other.isFootageProtectedAfterDeleteRequested());
        setProtectByCategory(other.isProtectByCategory());
        setSelectedCategory(other.getSelectedCategory());
        setMediaCategorySpecificDeletionPolicies(other.getMediaCategorySpecificDeletionPolicies());
        setMediaCategoryDefaultDeletionPolicies(other.getMediaCategoryDefaultDeletionPolicies());
    }

    /**
     * True if any deletion rule is switched on. Unlike the autoDeleting check in getSummary, this
     * also counts the delete-request and removed-from-incident protections. Bookmarks count only
     * when both bookmark flags are set.
     */
    public boolean isAutoDeleteConfigured() {
        return isAutoDeleteRecordingDate() ||
                isAutoDeleteOffloadDate() ||
                isFootageProtectedAfterDeleteRequested() ||
                isProtectFootageRemovedFromIncident() ||
                isProtectByCategory() ||
                (isEnableBookmarkedFootage() && isAutoDeleteBookmarkedFootage());
    }


    /**
     * The next four accessor pairs read and write the seconds and flag of the matching
     * ToggledTimeRestriction.
     */
    public long getKeepForSecsAfterRecord() {
        return keepAfterRecord.getSeconds();
    }

    public void setKeepForSecsAfterRecord(long newValue) {
        keepAfterRecord.setSeconds(newValue);
    }

    public boolean isAutoDeleteRecordingDate() {
        return keepAfterRecord.isEnabled();
    }

    public void setAutoDeleteRecordingDate(boolean enabled) {
        keepAfterRecord.setEnabled(enabled);
    }

    public long getKeepForSecsAfterRemovedFromIncident() {
        return keepAfterRemovedFromIncident.getSeconds();
    }

    public void setKeepForSecsAfterRemovedFromIncident(long newValue) {
        keepAfterRemovedFromIncident.setSeconds(newValue);
    }

    public boolean isProtectFootageRemovedFromIncident() {
        return keepAfterRemovedFromIncident.isEnabled();
    }

    public void setProtectFootageRemovedFromIncident(boolean enabled) {
        this.keepAfterRemovedFromIncident.setEnabled(enabled);
    }


    public long getKeepForSecsAfterDeleteRequested() {
        return keepAfterDeleteRequested.getSeconds();
    }

    public void setKeepForSecsAfterDeleteRequested(long newValue) {
        keepAfterDeleteRequested.setSeconds(newValue);
    }

    /**
     * Reads the same flag that setWhetherToProtectFootageAfterDeletionRequest writes; copyFrom
     * pairs these two.
     */
    public boolean isFootageProtectedAfterDeleteRequested() {
        return keepAfterDeleteRequested.isEnabled();
    }

    public void setWhetherToProtectFootageAfterDeletionRequest(boolean enabled) {
        keepAfterDeleteRequested.setEnabled(enabled);
    }


    /**
     * The "Download" seconds and the offload-date flag below both belong to keepAfterOffload.
     */
    public long getKeepForSecsAfterDownload() {
        return keepAfterOffload.getSeconds();
    }

    public void setKeepForSecsAfterDownload(long newValue) {
        this.keepAfterOffload.setSeconds(newValue);
    }

    public boolean isAutoDeleteOffloadDate() {
        return keepAfterOffload.isEnabled();
    }

    public void setAutoDeleteOffloadDate(boolean enabled) {
        keepAfterOffload.setEnabled(enabled);
    }

    public boolean isForceDeleteFootage() {
        return forceDeleteFootage;
    }

    public void setForceDeleteFootage(boolean forceDeleteFootage) {
        this.forceDeleteFootage = forceDeleteFootage;
    }

    public long getForceDeleteSecsAfterRecord() {
        return forceDeleteSecsAfterRecord;
    }

    public void setForceDeleteSecsAfterRecord(long forceDeleteSecsAfterRecord) {
        this.forceDeleteSecsAfterRecord = forceDeleteSecsAfterRecord;
    }

    public boolean isKeepNonExportedFootage() {
        return keepNonExportedFootage;
    }

    public void setKeepNonExportedFootage(boolean keepNonExportedFootage) {
        this.keepNonExportedFootage = keepNonExportedFootage;
    }

    public boolean isKeepRecordingFootage() {
        return keepRecordingFootage;
    }

    public void setKeepRecordingFootage(boolean keepRecordingFootage) {
        this.keepRecordingFootage = keepRecordingFootage;
    }

    public boolean isEnableBookmarkedFootage() {
        return enableBookmarkedFootage;
    }

    public void setEnableBookmarkedFootage(boolean enableBookmarkedFootage) {
        this.enableBookmarkedFootage = enableBookmarkedFootage;
    }

    public boolean isAutoDeleteBookmarkedFootage() {
        return autoDeleteBookmarkedFootage;
    }

    public void setAutoDeleteBookmarkedFootage(boolean autoDeleteBookmarkedFootage) {
        this.autoDeleteBookmarkedFootage = autoDeleteBookmarkedFootage;
    }

    public long getKeepBookmarkedForSecsAfterRecord() {
        return keepBookmarkedForSecsAfterRecord;
    }

    public void setKeepBookmarkedForSecsAfterRecord(long keepBookmarkedForSecsAfterRecord) {
        this.keepBookmarkedForSecsAfterRecord = keepBookmarkedForSecsAfterRecord;
    }

    public boolean isProtectByCategory() {
        return protectByCategory;
    }

    public void setProtectByCategory(boolean protectByCategory) {
        this.protectByCategory = protectByCategory;
    }

    public String getSelectedCategory() {
        return selectedCategory;
    }

    /**
     * Trimmed via StringUtil.trimToEmpty, as the constructor does, so callers comparing against
     * the map keys see the stored, trimmed form.
     */
    public void setSelectedCategory(String selectedCategory) {
        this.selectedCategory = StringUtil.trimToEmpty(selectedCategory);
    }

    public LinkedHashMap<String, Map<String, MediaCategoryRestriction>> getMediaCategorySpecificDeletionPolicies() {
        return mediaCategorySpecificDeletionPolicies;
    }

    /**
     * When no category is selected (null or blank) and the new map has entries, the first key in
     * insertion order becomes the selection. For example, with selection "" and keys "Priority"
     * then "Type", the selection becomes "Priority". A null map passes only while a non-blank
     * category is selected, because the isEmpty call is skipped in that case.
     */
    public void setMediaCategorySpecificDeletionPolicies(LinkedHashMap<String, Map<String, MediaCategoryRestriction>> newPolicies) {
        this.mediaCategorySpecificDeletionPolicies = newPolicies;
        // Depends on the LinkedHashMap's insertion order to make "first" predictable.
        if ((selectedCategory == null || selectedCategory.isBlank()) && !mediaCategorySpecificDeletionPolicies.isEmpty()) {
            selectedCategory = mediaCategorySpecificDeletionPolicies.keySet().stream().findFirst().orElse("");
        }
    }

    public Map<String, MediaCategoryRestriction> getMediaCategoryDefaultDeletionPolicies() {
        return mediaCategoryDefaultDeletionPolicies;
    }

    public void setMediaCategoryDefaultDeletionPolicies(Map<String, MediaCategoryRestriction> mediaCategoryDefaultDeletionPolicies) {
        this.mediaCategoryDefaultDeletionPolicies = mediaCategoryDefaultDeletionPolicies;
    }

    /**
     * The result is the "For Media:" header, then the auto-deletion list or a not-deleted line,
     * then the force-delete line (empty when off), and finally a delete-request line that is
     * always present.
     */
    public String getSummary() {
        // Leaves out the delete-request and removed-from-incident flags, so with only those set
        // the summary says media is not automatically deleted.
        final boolean autoDeleting = isAutoDeleteRecordingDate() || isAutoDeleteOffloadDate() || isProtectByCategory() ||
                (isEnableBookmarkedFootage() && isAutoDeleteBookmarkedFootage());
        return "For Media:" + (
                autoDeleting ? appendAutoDeletion() : "\n\tMedia is not automatically deleted."
                ) + summarizeForceDelete() + summarizeAutoDelete();
    }

    /**
     * Collects one text line per reason the media is kept, joins them with an "OR" line between
     * each, and ends with a period. When getSummary has called it, at least one reason is present.
     */
    private String appendAutoDeletion() {
        final StringBuilder sb = new StringBuilder();
        final LinkedList<String> savingReasons = new LinkedList<>();

        if (isAutoDeleteRecordingDate()) {
            // The %n in the formatted strings becomes the platform line separator, while the
            // literal strings use \n.
            savingReasons.add("%n\t\tIt is less than %s after it was recorded".formatted(DateUtil.secondsToString(getKeepForSecsAfterRecord())));
        }

        if (isAutoDeleteOffloadDate()) {
            savingReasons.add("%n\t\tIt is less than %s after it was downloaded".formatted(DateUtil.secondsToString(getKeepForSecsAfterDownload())));
        }

        if (isKeepNonExportedFootage()) {
            savingReasons.add("\n\t\tIt is waiting to be exported");
        }

        if (isKeepRecordingFootage()) {
            savingReasons.add("\n\t\tIt is part of a recording");
        }

        // Builds a nested block: a header naming the selected category, then one line per known
        // value, an optional blank-value line and a final unknown-value line.
        if (isProtectByCategory()) {
            final StringBuilder categoryString = new StringBuilder()
                    .append("%n\t\tFor the custom field %s".formatted(getSelectedCategory()));

            final LinkedList<String> restrictions = new LinkedList<>();

            // A selected category with no entry yields an empty map, so only the blank-value and
            // unknown-value lines appear.
            final Map<String, MediaCategoryRestriction> protections = Optional.ofNullable(this.getMediaCategorySpecificDeletionPolicies().get(getSelectedCategory())).orElse(Collections.emptyMap());

            // Sorts by value name so the output order does not depend on the order of the map.
            protections.entrySet().stream().sorted(Comparator.comparing(Map.Entry::getKey)).map(entry -> {
                // retentionPeriod is read as a field, while the offset text comes from the
                // restriction type's asString.
                final Duration period = entry.getValue().retentionPeriod;
                final String offset = entry.getValue().getRestrictionType().asString();
                return "%n\t\t\tIt has the value %s, and it is less than %s %s".formatted(entry.getKey(), DateUtil.durationToString(period), offset);
            }).forEach(restrictions::add);

            // Looked up with the same selected category; with no default entry, the blank-value
            // line is left out.
            final MediaCategoryRestriction defaultProtection = this.getMediaCategoryDefaultDeletionPolicies().get(getSelectedCategory());

            if(defaultProtection != null) {
                restrictions.add("%n\t\t\tIt has a blank value, and it is less than %s %s".formatted(
                        DateUtil.durationToString(defaultProtection.retentionPeriod), defaultProtection.getRestrictionType().asString()
                ));
            }
            // Always added last, so the category block lists at least this one condition.
            restrictions.add("\n\t\t\tIt has an unknown/unrecognised value");

            // For example, values "A" and "B" with no default give three lines, "A", "B" and
            // unknown, with a "\n\t\t\tOR" line between each pair.
            categoryString.append(String.join("\n\t\t\tOR", restrictions));


            savingReasons.add(categoryString.toString());
        }


        // The bookmark reasons are indented one tab, where the earlier reasons use two.
        if (isEnableBookmarkedFootage()) {

            if (isAutoDeleteBookmarkedFootage()) {
                savingReasons.add("%n\tIt is bookmarked and was created less than %s ago".formatted(DateUtil.secondsToString(getKeepBookmarkedForSecsAfterRecord())));
            } else {
                savingReasons.add("\n\tIt is bookmarked.");
            }
        }

        return sb
                .append("\n\tIt will be auto-deleted unless:")
                .append(String.join("\n\t\tOR", savingReasons))
                .append(".")
                .toString();
    }

    /**
     * Returns an empty string when force delete is off, so getSummary can concatenate the result
     * without a check.
     */
    private String summarizeForceDelete() {
        if (isForceDeleteFootage()) {
            return "%n\tMedia is always deleted when %s has passed since recording.".formatted(DateUtil.secondsToString(getForceDeleteSecsAfterRecord()));
        } else {
            return "";
        }
    }

    /**
     * Requires both the flag and a positive number of seconds. For example, with the flag on and 0
     * seconds, it still reports that media is removed immediately.
     */
    private String summarizeAutoDelete() {
        return isFootageProtectedAfterDeleteRequested() && getKeepForSecsAfterDeleteRequested() > 0 ?
                "%n\tMedia is kept for %s after the user manually deletes it.".formatted(DateUtil.secondsToString(getKeepForSecsAfterDeleteRequested())) :
                "\n\tMedia is removed immediately if the user manually deletes it.";
    }

    /**
     * Compares every instance field, using Objects.equals for the restrictions, the category name
     * and the two maps. A null argument fails the instanceof test and returns false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MediaDeletionPolicy that)) return false;
        return forceDeleteFootage == that.forceDeleteFootage &&
                forceDeleteSecsAfterRecord == that.forceDeleteSecsAfterRecord &&
                keepNonExportedFootage == that.keepNonExportedFootage &&
                keepRecordingFootage == that.keepRecordingFootage &&
                enableBookmarkedFootage == that.enableBookmarkedFootage &&
                autoDeleteBookmarkedFootage == that.autoDeleteBookmarkedFootage &&
                keepBookmarkedForSecsAfterRecord == that.keepBookmarkedForSecsAfterRecord &&
                protectByCategory == that.protectByCategory &&
                Objects.equals(keepAfterRecord, that.keepAfterRecord) &&
                Objects.equals(keepAfterOffload, that.keepAfterOffload) &&
                Objects.equals(keepAfterRemovedFromIncident, that.keepAfterRemovedFromIncident) &&
                Objects.equals(keepAfterDeleteRequested, that.keepAfterDeleteRequested) &&
                Objects.equals(selectedCategory, that.selectedCategory) &&
                Objects.equals(mediaCategorySpecificDeletionPolicies, that.mediaCategorySpecificDeletionPolicies) &&
                Objects.equals(mediaCategoryDefaultDeletionPolicies, that.mediaCategoryDefaultDeletionPolicies);
    }

    /**
     * Hashes the same fields that equals compares, so equal policies get equal hash codes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(
                forceDeleteFootage,
                forceDeleteSecsAfterRecord,
                keepNonExportedFootage,
                keepRecordingFootage,
                keepAfterRecord,
                keepAfterOffload,
                keepAfterRemovedFromIncident,
                keepAfterDeleteRequested,
                enableBookmarkedFootage,
                autoDeleteBookmarkedFootage,
                keepBookmarkedForSecsAfterRecord,
                protectByCategory,
                selectedCategory,
                mediaCategorySpecificDeletionPolicies,
                mediaCategoryDefaultDeletionPolicies
        );
    }

    /**
     * Prints the raw field values for debugging, unlike the user-facing text from getSummary.
     */
    @Override
    public String toString() {
        return "MediaDeletionPolicy{" +
                "forceDeleteFootage=" + forceDeleteFootage +
                ", forceDeleteSecsAfterRecord=" + forceDeleteSecsAfterRecord +
                ", keepNonExportedFootage=" + keepNonExportedFootage +
                ", keepRecordingFootage=" + keepRecordingFootage +
                ", keepAfterRecord=" + keepAfterRecord +
                ", keepAfterOffload=" + keepAfterOffload +
                ", keepAfterRemovedFromIncident=" + keepAfterRemovedFromIncident +
                ", keepAfterDeleteRequested=" + keepAfterDeleteRequested +
                ", enableBookmarkedFootage=" + enableBookmarkedFootage +
                ", autoDeleteBookmarkedFootage=" + autoDeleteBookmarkedFootage +
                ", keepBookmarkedForSecsAfterRecord=" + keepBookmarkedForSecsAfterRecord +
                ", protectByCategory=" + protectByCategory +
                ", selectedCategory='" + selectedCategory + '\'' +
                ", mediaCategorySpecificDeletionPolicies=" + mediaCategorySpecificDeletionPolicies +
                ", mediaCategoryDefaultDeletionPolicies=" + mediaCategoryDefaultDeletionPolicies +
                '}';
    }
}
