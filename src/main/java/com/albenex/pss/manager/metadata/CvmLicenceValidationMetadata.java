package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.licence.PssLicenceMachineInfo;

import java.util.Date;

/**
 * The centre's machine information, replicated to its sites with the centre's licences: a site
 * checks the scope of those licences against the centre rather than against itself. The
 * information is dated, and is sent again once it is older than {@link #MAX_AGE_MILLIS}, so the
 * sites always hold a recent copy.
 */
public class CvmLicenceValidationMetadata extends AutoHashingConfigurationMetadataElement {

    /** Age after which the information is refreshed and sent to the sites again: one day. */
    public static final long MAX_AGE_MILLIS = 24L * 60 * 60 * 1000;

    public int level;
    public String version;
    public Date effectiveBuildDate;
    public String hardwareId;
    public String publicWebAddress;
    public String customerName;
    public String basestationId;
    /** When the information was gathered; licences are only applied with information that has one. */
    public Date dateCreated;
    public String platformSerial;
    public Boolean dev;

    protected CvmLicenceValidationMetadata() {
    }

    public CvmLicenceValidationMetadata(PssLicenceMachineInfo info) {
        this.level = info.level;
        this.version = info.version;
        this.effectiveBuildDate = info.effectiveBuildDate;
        this.hardwareId = info.hardwareId;
        this.publicWebAddress = info.publicWebAddress;
        this.customerName = info.customerName;
        this.basestationId = info.basestationId;
        this.dateCreated = info.dateCreated;
        this.platformSerial = info.platformSerial;
        this.dev = info.dev;
        recomputeHash();
    }

    /** True if the information has no date or is older than {@link #MAX_AGE_MILLIS}. */
    public boolean isOutOfDate() {
        return dateCreated == null || System.currentTimeMillis() - dateCreated.getTime() > MAX_AGE_MILLIS;
    }
}
