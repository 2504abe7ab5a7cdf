/*
 * Holds the media deletion settings as public fields. Much of it comes in pairs of an auto-delete
 * switch and a keep span in seconds, one pair per trigger such as recording, offload, removal from
 * an incident or a delete request, plus a forced-deletion pair and a bookmark group. The rest
 * mirrors the incident policy's category data: a selected category, per-category
 * value-to-restriction maps, defaults and display-name maps. Only the four map fields are
 * initialized; toString, equals and hashCode each cover all 21 fields.
 */
package com.albenex.pss.manager.webserver.api.dto.deletionpolicy;

import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class MediaDeletionPolicyAdto {
    public boolean autoDeleteRecordingDate;
    /**
     * Seconds, held as a long; for example, 30 days is 30 × 86,400 = 2,592,000.
     */
    public long deletionPolicyKeepForSecsAfterRecord;
    public boolean autoDeleteOffloadDate;
    /**
     * Seconds, listed next to autoDeleteOffloadDate in every method of the class.
     */
    public long deletionPolicyKeepForSecsAfterDownload;
    public boolean autoDeleteFootageRemovedFromIncident;
    public long deletionPolicyKeepForSecsAfterRemovedFromIncident;
    public boolean autoDeleteFootageDeleteRequested;
    public long deletionPolicyKeepForSecsAfterDeleteRequested;
    /**
     * Switch for forced deletion, paired with the span in forceDeleteSecsAfterRecord just below.
     */
    public boolean forceDeleteFootage;
    public long forceDeleteSecsAfterRecord;
    /**
     * These two flags carry no span of their own.
     */
    public boolean deletionPolicyKeepNonExportedFootage;
    public boolean deletionPolicyKeepRecordingFootage;
    /**
     * Bookmark settings: an enable flag, an auto-delete flag and a keep span in seconds from
     * recording.
     */
    public boolean deletionPolicyEnableBookmarkedFootage;
    public boolean deletionPolicyAutoDeleteBookmarkedFootage;
    public long deletionPolicyKeepBookmarkedForSecsAfterRecord;
    public boolean enableCategoryProtections;
    /**
     * Has no initializer, so it starts null, whereas the incident policy's matching field starts
     * as an empty string; toString then prints 'null' in quotes.
     */
    public String selectedCategory;
    /**
     * LinkedHashMap keeps category insertion order for iteration and toString; equals and hashCode
     * ignore that order, because map equality and hashing go by entries.
     */
    public LinkedHashMap<String, Map<String, MediaCategoryRestriction>> mediaCategorySpecificDeletionPolicies = new LinkedHashMap<>();
    /**
     * A HashMap, so its iteration order is unspecified.
     */
    public Map<String, MediaCategoryRestriction> mediaCategoryDefaultDeletionPolicies = new HashMap<>();
    public Map<String, String> categoryDisplayNames = new HashMap<>();
    /**
     * The outer key is a category, and the inner map goes from one of its values to a display
     * name.
     */
    public Map<String, Map<String, String>> categoryValueDisplayNames = new HashMap<>();

    @Override
    public String toString() {
        // Lists all 21 fields in declaration order, quoting only selectedCategory.
        return "MediaDeletionPolicyAdto{" +
                ", autoDeleteRecordingDate=" + autoDeleteRecordingDate +
                ", deletionPolicyKeepForSecsAfterRecord=" + deletionPolicyKeepForSecsAfterRecord +
                ", autoDeleteOffloadDate=" + autoDeleteOffloadDate +
                ", deletionPolicyKeepForSecsAfterDownload=" + deletionPolicyKeepForSecsAfterDownload +
                ", autoDeleteFootageRemovedFromIncident=" + autoDeleteFootageRemovedFromIncident +
                ", deletionPolicyKeepForSecsAfterRemovedFromIncident=" + deletionPolicyKeepForSecsAfterRemovedFromIncident +
                ", autoDeleteFootageDeleteRequested=" + autoDeleteFootageDeleteRequested +
                ", deletionPolicyKeepForSecsAfterDeleteRequested=" + deletionPolicyKeepForSecsAfterDeleteRequested +
                ", forceDeleteFootage=" + forceDeleteFootage +
                ", forceDeleteSecsAfterRecord=" + forceDeleteSecsAfterRecord +
                ", deletionPolicyKeepNonExportedFootage=" + deletionPolicyKeepNonExportedFootage +
                ", deletionPolicyKeepRecordingFootage=" + deletionPolicyKeepRecordingFootage +
                ", deletionPolicyEnableBookmarkedFootage=" + deletionPolicyEnableBookmarkedFootage +
                ", deletionPolicyAutoDeleteBookmarkedFootage=" + deletionPolicyAutoDeleteBookmarkedFootage +
                ", deletionPolicyKeepBookmarkedForSecsAfterRecord=" + deletionPolicyKeepBookmarkedForSecsAfterRecord +
                ", enableCategoryProtections=" + enableCategoryProtections +
                ", selectedCategory='" + selectedCategory + '\'' +
                ", mediaCategorySpecificDeletionPolicies=" + mediaCategorySpecificDeletionPolicies +
                ", mediaCategoryDefaultDeletionPolicies=" + mediaCategoryDefaultDeletionPolicies +
                ", categoryDisplayNames=" + categoryDisplayNames +
                ", categoryValueDisplayNames=" + categoryValueDisplayNames +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MediaDeletionPolicyAdto that)) {
            return false;
        }
        // Compares the sixteen primitive fields with == first, then the five object fields with
        // null-tolerant Objects.equals; a new field must be added here, in hashCode and in
        // toString to keep the three consistent.
        return autoDeleteRecordingDate == that.autoDeleteRecordingDate &&
               deletionPolicyKeepForSecsAfterRecord == that.deletionPolicyKeepForSecsAfterRecord &&
               autoDeleteOffloadDate == that.autoDeleteOffloadDate &&
               deletionPolicyKeepForSecsAfterDownload == that.deletionPolicyKeepForSecsAfterDownload &&
               autoDeleteFootageRemovedFromIncident == that.autoDeleteFootageRemovedFromIncident &&
               deletionPolicyKeepForSecsAfterRemovedFromIncident == that.deletionPolicyKeepForSecsAfterRemovedFromIncident &&
               autoDeleteFootageDeleteRequested == that.autoDeleteFootageDeleteRequested &&
               deletionPolicyKeepForSecsAfterDeleteRequested == that.deletionPolicyKeepForSecsAfterDeleteRequested &&
               forceDeleteFootage == that.forceDeleteFootage &&
               forceDeleteSecsAfterRecord == that.forceDeleteSecsAfterRecord &&
               deletionPolicyKeepNonExportedFootage == that.deletionPolicyKeepNonExportedFootage &&
               deletionPolicyKeepRecordingFootage == that.deletionPolicyKeepRecordingFootage &&
               deletionPolicyEnableBookmarkedFootage == that.deletionPolicyEnableBookmarkedFootage &&
               deletionPolicyAutoDeleteBookmarkedFootage == that.deletionPolicyAutoDeleteBookmarkedFootage &&
               deletionPolicyKeepBookmarkedForSecsAfterRecord == that.deletionPolicyKeepBookmarkedForSecsAfterRecord &&
               enableCategoryProtections == that.enableCategoryProtections &&
               Objects.equals(selectedCategory, that.selectedCategory) &&
               Objects.equals(mediaCategorySpecificDeletionPolicies, that.mediaCategorySpecificDeletionPolicies) &&
               Objects.equals(mediaCategoryDefaultDeletionPolicies, that.mediaCategoryDefaultDeletionPolicies) &&
               Objects.equals(categoryDisplayNames, that.categoryDisplayNames) &&
               Objects.equals(categoryValueDisplayNames, that.categoryValueDisplayNames);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes all 21 values into a fresh array on each call; it uses the same
        // fields as equals, so equal instances hash alike.
        return Objects.hash(autoDeleteRecordingDate, deletionPolicyKeepForSecsAfterRecord, autoDeleteOffloadDate, deletionPolicyKeepForSecsAfterDownload, autoDeleteFootageRemovedFromIncident, deletionPolicyKeepForSecsAfterRemovedFromIncident, autoDeleteFootageDeleteRequested, deletionPolicyKeepForSecsAfterDeleteRequested, forceDeleteFootage, forceDeleteSecsAfterRecord, deletionPolicyKeepNonExportedFootage, deletionPolicyKeepRecordingFootage, deletionPolicyEnableBookmarkedFootage, deletionPolicyAutoDeleteBookmarkedFootage, deletionPolicyKeepBookmarkedForSecsAfterRecord, enableCategoryProtections, selectedCategory, mediaCategorySpecificDeletionPolicies, mediaCategoryDefaultDeletionPolicies, categoryDisplayNames, categoryValueDisplayNames);
    }
}
