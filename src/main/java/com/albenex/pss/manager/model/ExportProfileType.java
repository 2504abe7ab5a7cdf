package com.albenex.pss.manager.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/*
 * Types of job that can be queued for export.
 *
 */
public enum ExportProfileType {

    /**
     * Constructor arguments are display name, title pages, user-selectable and downloadable. The
     * user-selectable flag also drives overlay, watermark, transient and warning behaviour below.
     */
    VIDEO_DVD ("DVD", true, true, true),            // Creates a ISO file or writes directly to USB drive.
    /**
     * Types built with no arguments have a null name, so toString falls back to the constant name.
     */
    WEB_STREAM,                                     // DO NOT USE THIS
    FILE ("Recontained MP4 File", false, false, false),  // Files will be saved into the MAAF upload directory.
    LOG_UPLOAD,                                     // DO NOT USE THIS
    HANDLE_UPLOADED_LOGS,                           // DO NOT USE THIS
    REPORT,                                         // DO NOT USE THIS
    PSS,                                            // DO NOT USE THIS
    VIDEO_MP4 ("MP4", true, true, true),            // Creates MP4 files from footage (Standard!)
    META_DATA_UPLOAD ("Meta Data Upload", false, false, false),  // Data in MAAF upload directory is to be uploaded to a remote MAAF system.
    FOOTAGE_UPLOAD ("Footage Upload", false, false, false),     // Data in MAAF upload directory is to be uploaded to a remote MAAF system.
    EVIDENCE_EXPORT ("Evidence Export", false, true, true),
    XMP ("XMP", false, true, false),                // Produces .xmp sidecar file. Only used when part of Evidence Export
    FOOTAGE_DELETE ("Delete Footage", false, false, false),      // Data in MAAF upload directory is to be deleted from a remote MAAF system.
    GENETEC_CLEARANCE ("Genetec Clearance", false, true, false),    // Data in MAAF upload directory is to be uploaded to Genetec Clearance server
    CLEARANCE_FILE ("Genetec Clearance File", false, false, false),    // File is to be uploaded to Genetec Clearance server
    MIDDLEWARE_FILE ("Middleware File", false, false, false),   // File is to be uploaded along with metadata to middleware server
    CC_VAULT_FILE ("CommandCentral Vault File", false, false, false),   // File is to be uploaded to CommandCentral Vault server
    CC_VAULT_INCIDENT ("CommandCentral Vault Incident", false, false, false),   // Incident is to be created when all files from that export job has been uploaded to CommandCentral Vault server
    CC_EVIDENCE_EVENT ("CommandCentral Evidence Event", false, false, false),   // Information entry about all the evidence items in the folder, standard in the MAAF upload directory spec
    CC_EVIDENCE_FILE ("CommandCentral Evidence File", false, false, false),     // File is to be uploaded to CommandCentral Evidence
    CC_EVIDENCE_METADATA_UPDATE ("CommandCentral Evidence Metadata Update", false, false, false), // Trigger update of Item's metadata after export of all related metadata properties
    CC_EVIDENCE_ANNOTATIONS_UPDATE ("CommandCentral Evidence Annotations Update", false, false, false), // Trigger update of Item's annotations after upload of EDCL item
    REDACTION_COMPOSITION("Redaction Composition", false, false, false),  // Composition of redactions (e.g. visual blurs) over one or more assets
    TRANSCRIPTION_COMPOSITION("Transcription Composition", false, false, false);

    private final String name;
    private final boolean hasTitlePages;
    private final boolean userSelectable; // Is user permitted to select this is a type of export?
    private final boolean canDownload;

    ExportProfileType() {
        this(null, false, false, false);
    }

    ExportProfileType(String name, boolean hasTitlePages, boolean userSelectable, boolean canDownload) {
        this.name = name;
        this.hasTitlePages = hasTitlePages;
        this.userSelectable = userSelectable;
        this.canDownload = canDownload;
    }


    /**
     * Must list exactly the constants marked do-not-use above.
     */
    public boolean isUnused() {
        switch (this) {
            case WEB_STREAM:
            case LOG_UPLOAD:
            case HANDLE_UPLOADED_LOGS:
            case REPORT:
            case PSS:
                return true;
        }

        return false;
    }


    public boolean isUserSelectable() {
        return userSelectable;
    }


    /**
     * Only the metadata and footage upload types require upload; getUploadingProfileTypes is built
     * from this.
     */
    public boolean getRequiresUpload() {
        switch (this) {
            case META_DATA_UPLOAD:
            case FOOTAGE_UPLOAD:
                return true;
        }

        return false;
    }


    @Override
    public String toString() {
        return name == null ? super.toString() : name;
    }


    public boolean getHasTitlePages() {
        return hasTitlePages;
    }


    /**
     * Overlay and watermark support are tied to user selectability, not to separate flags.
     */
    public boolean getCanAddOverlay() {
        return userSelectable;
    }


    public boolean getCanAddWatermark() {
        return userSelectable;
    }


    /**
     * Types the user cannot select are transient by default.
     */
    public boolean isTransientByDefault() {
        return !userSelectable;
    }


    public boolean canDownload() {
        return canDownload;
    }


    /**
     * Every type except footage upload audits footage.
     */
    public boolean shouldAuditFootage() {
        return this != FOOTAGE_UPLOAD;
    }


    public boolean isMetaData() {
        return this == META_DATA_UPLOAD;
    }

    public boolean isAutoClearanceExport() {
        return this == CLEARANCE_FILE;
    }

    public static Collection<ExportProfileType> getUploadingProfileTypes() {
        ArrayList<ExportProfileType> profiles = new ArrayList<ExportProfileType>();
        for (ExportProfileType profile : ExportProfileType.values()) {
            if (profile.getRequiresUpload()) {
                profiles.add(profile);
            }
        }

        return profiles;
    }


    public static List<ExportProfileType> getWarningProducingJobTypes() {
        return Arrays.stream(values())
                     .filter(et -> et.isWarningProducingType())
                     .collect(Collectors.toList());
    }


    /**
     * Warning-producing types are exactly the user-selectable ones: VIDEO_DVD, VIDEO_MP4 and
     * EVIDENCE_EXPORT.
     */
    public boolean isWarningProducingType() {
        return userSelectable;
    }
}
