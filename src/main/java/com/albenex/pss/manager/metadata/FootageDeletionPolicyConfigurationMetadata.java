/*
 * Captures a footage deletion policy as public fields that JAXB binds as XML elements. The
 * constructor copies the plain values from a DeletionPolicy, takes the scheduled-deletion delay as
 * a separate argument, and turns the two media category policy collections into strings through a
 * MetadataSerialiser.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.logic.vds.replication.MetadataSerialiser;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class FootageDeletionPolicyConfigurationMetadata extends AutoHashingConfigurationMetadataElement {
    /**
     * Compatibility level 2 is both the newest named level and the current one.
     */
    public static final int REPLICATION_25_4_COMPAT_VERSION = 2;

    /**
     * This should match the highest named level above.
     */
    public static final int REPLICATION_COMPAT_VERSION = 2;

    @XmlElement
    public boolean autoDeleteFootage;

    @XmlElement
    public long keepForSecsAfterRecord;

    @XmlElement
    public long keepForSecsAfterDownload;

    @XmlElement
    public long keepForSecsAfterRemovedFromIncident;

    @XmlElement
    public long keepForSecsAfterDeleteRequested;

    @XmlElement
    public boolean keepNonExportedFootage;

    @XmlElement
    public boolean keepRecordingFootage;

    @XmlElement
    public boolean forceDelete;

    @XmlElement
    public long forceDeleteSecsAfterRecord;

    @XmlElement
    public boolean enableBookmarkedDeletions;

    @XmlElement
    public boolean autoDeleteBookmarkedFootage;

    @XmlElement
    public long keepBookmarkedForSecsAfterRecord;

    /**
     * This value does not come from the DeletionPolicy. The caller supplies it directly to the
     * constructor.
     */
    @XmlElement
    public int videosScheduledDeletedInSecs;

    @XmlElement
    public boolean autoDeleteRecordDate;

    @XmlElement
    public boolean autoDeleteOffloadDate;

    @XmlElement
    public boolean protectFootageAfterRemovedFromIncident;

    @XmlElement
    public boolean protectFootageAfterDeleteRequested;

    @XmlElement
    public boolean protectByCategory;

    @XmlElement
    public String selectedCategory;

    /**
     * Each category policy set is stored as an already-serialised string, so the XML holds that
     * text rather than nested elements.
     */
    @XmlElement
    public String mediaCategorySpecificDeletionPolicies;

    @XmlElement
    public String mediaCategoryDefaultDeletionPolicies;

    /**
     * JAXB needs this no-argument constructor, and it leaves the fields at null, false or 0.
     */
    protected FootageDeletionPolicyConfigurationMetadata() {
    }

    public FootageDeletionPolicyConfigurationMetadata(
        DeletionPolicy deletionPolicy, int videosScheduledDeletedInSecs, MetadataSerialiser serialiser) {
        autoDeleteFootage = deletionPolicy.getAutoDeleteFootage();
        keepForSecsAfterRecord = deletionPolicy.getKeepForSecsAfterRecord();
        keepForSecsAfterDownload = deletionPolicy.getKeepForSecsAfterDownload();
        keepForSecsAfterRemovedFromIncident = deletionPolicy.getKeepForSecsAfterRemovedFromIncident();
        keepForSecsAfterDeleteRequested = deletionPolicy.getKeepForSecsAfterDeleteRequested();
        keepNonExportedFootage = deletionPolicy.getKeepNonExportedFootage();
        keepRecordingFootage = deletionPolicy.getKeepRecordingFootage();
        forceDelete = deletionPolicy.getForceDeleteFootage();
        forceDeleteSecsAfterRecord = deletionPolicy.getForceDeleteSecsAfterRecord();
        enableBookmarkedDeletions = deletionPolicy.getEnableBookmarkedDeletionPolicy();
        autoDeleteBookmarkedFootage = deletionPolicy.getAutoDeleteBookmarkedFootage();
        keepBookmarkedForSecsAfterRecord = deletionPolicy.getKeepBookmarkedForSecsAfterRecord();
        this.videosScheduledDeletedInSecs = videosScheduledDeletedInSecs;
        autoDeleteRecordDate = deletionPolicy.getAutoDeleteRecordingDate();
        autoDeleteOffloadDate = deletionPolicy.getAutoDeleteOffloadDate();
        // This field is filled from the policy's getAutoDeleteFootageRemovedFromIncident value.
        protectFootageAfterRemovedFromIncident = deletionPolicy.getAutoDeleteFootageRemovedFromIncident();
        protectFootageAfterDeleteRequested = deletionPolicy.getWhetherToProtectFootageAfterDeletionRequest();
        protectByCategory = deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion();
        selectedCategory = deletionPolicy.getSelectedMediaCategory();
        // The category-specific policies go through the grouped serialiser method and the defaults
        // through the plain one, so the two strings use different serialised shapes.
        mediaCategorySpecificDeletionPolicies = serialiser.serialiseGroupedMediaCategoryRestrictionsMetadata(deletionPolicy.getMediaCategorySpecificDeletionPolicies());
        mediaCategoryDefaultDeletionPolicies = serialiser.serialiseMediaCategoryRestrictionsMetadata(deletionPolicy.getMediaCategoryDefaultDeletionPolicies());
    }
}
