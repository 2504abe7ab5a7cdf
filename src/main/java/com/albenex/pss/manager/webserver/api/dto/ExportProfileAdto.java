/*
 * Maps an ExportProfile to an API object at two depths. Summary mode copies only identity, type,
 * directory, the access flag and the offsite settings. Full mode also copies the export options,
 * templates, access list, retry settings and watermark settings. The static factories wrap the
 * constructor for single profiles, null profiles and lists. forExport builds a full object, then
 * blanks the id, the offsite config and the template text. Every field except id is hidden from
 * the generated API schema.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileTemplate;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.ExportTitlePageTemplate;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import io.swagger.v3.oas.annotations.Hidden;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class ExportProfileAdto {

    /**
     * The only field not hidden from the API schema.
     */
    public Long id;

    @Hidden
    public String name;
    @Hidden
    public ExportProfileType type;
    @Hidden
    public boolean isDefault;
    @Hidden
    public String outputDirectory;
    @Hidden
    public boolean aclEnabled;
    @Hidden
    public String offsiteServiceConfig;
    @Hidden
    public OffsiteServiceType offsiteServiceType;
    @Hidden
    public String readyRuleExpression;
    @Hidden
    public String readyRuleResult;
    @Hidden
    public boolean selectClips;
    @Hidden
    public boolean encrypt;
    @Hidden
    public boolean awaitConfirmation;
    @Hidden
    public boolean highPriorityCheckRequired;
    @Hidden
    public ExportProfile.OptionalExportBool titlePages;
    @Hidden
    public ExportProfile.OptionalExportBool overlay;
    @Hidden
    public ExportProfile.OptionalExportBool applyWatermark;
    @Hidden
    public ExportProfile.OptionalExportBool originalFootage;
    @Hidden
    public ExportProfile.OptionalExportBool confidentialMetadata;
    @Hidden
    public ExportProfile.OptionalExportBool ntscDvd;
    @Hidden
    public ExportProfile.OptionalExportBool filePerClip;
    @Hidden
    public ExportProfile.OptionalExportBool convertedFootage;
    @Hidden
    public ExportProfileTemplate exportMetadataTemplate;
    @Hidden
    public boolean includeCommitFile;
    @Hidden
    public ExportProfileTemplate originalFootageTemplate;
    @Hidden
    public ExportProfileTemplate convertedFootageTemplate;
    @Hidden
    public boolean overwriteExistingFiles;
    @Hidden
    public ExportProfile.MetadataGenerationLevel metadataLevel;
    @Hidden
    public ExportTitlePageTemplate exportTitlePageTemplate;
    @Hidden
    public Set<UserNameAdto> accessControlList;
    @Hidden
    public boolean multiClipToZip;
    @Hidden
    public boolean includeMetadataInMultiClipToZip;
    @Hidden
    public String multiClipToZipTemplate;
    @Hidden
    public boolean autoRetryFailedJobs;
    @Hidden
    public int maxFailedRetries;
    @Hidden
    public int retryDelaySeconds;
    @Hidden
    public boolean incidentClipExportTracking;
    @Hidden
    public ExportWatermarkSettingsAdto exportWatermark;

    /**
     * Fields assigned before the summaryOnly check are filled in both modes. Those after it keep
     * their Java defaults (null, false, 0) in summary mode. A null logic leaves
     * offsiteServiceConfig null.
     */
    public ExportProfileAdto(ExportProfile profile, boolean summaryOnly, Logic logic) {
        this.id = profile.getId();
        this.name = profile.getName();
        this.type = profile.getType();
        this.isDefault = profile.isDefaultProfile();
        this.outputDirectory = profile.getOutputDirectory();
        this.aclEnabled = profile.isAclEnabled();
        this.offsiteServiceType = profile.getOffsiteServiceType();
        // The offsite config passes through exportLogic rather than being copied from the profile
        // as it is.
        this.offsiteServiceConfig = logic != null ? logic.exportLogic().processConfigForAdto(profile) : null;

        // This return is the boundary between the two modes: moving an assignment above it
        // includes that field in summaries.
        if (summaryOnly) {
            return;
        }

        this.selectClips = profile.getSelectClips();
        this.encrypt = profile.isEncrypt();
        this.awaitConfirmation = profile.getAwaitConfirmation();
        this.highPriorityCheckRequired = profile.isHighPriorityCheckRequired();

        this.readyRuleExpression = profile.getReadyRuleExpression();
        this.titlePages = profile.getTitlePages();
        this.overlay = profile.getOverlay();
        this.originalFootage = profile.getOriginalFootage();
        this.confidentialMetadata = profile.getConfidentialMetadata();
        this.applyWatermark = profile.getApplyWatermark();
        this.ntscDvd = profile.getNtscDvd();
        this.filePerClip = profile.getFilePerClip();
        this.convertedFootage = profile.getConvertedFootage();

        // These three template objects, and the title page template below, are created with new,
        // so they are never null in full mode. forExport writes into the first three without null
        // checks.
        this.exportMetadataTemplate = new ExportProfileTemplate(profile.getExportMetadataTemplate());
        this.originalFootageTemplate = new ExportProfileTemplate(profile.getOriginalFootageTemplate());
        this.convertedFootageTemplate = new ExportProfileTemplate(profile.getConvertedFootageTemplate());
        this.includeCommitFile = profile.isIncludeCommitFile();
        this.overwriteExistingFiles = profile.getOverwriteExistingFiles();
        this.metadataLevel = profile.getMetadataLevel();
        this.exportTitlePageTemplate = new ExportTitlePageTemplate(profile.getExportTitlePageTemplate());

        // A null access list stays null rather than becoming an empty set, so absent and empty
        // lists remain distinguishable.
        if (profile.getAccessControlList() != null) {
            this.accessControlList = new HashSet<>();
            for (PssUserOrGroup accessTrustee : profile.getAccessControlList()) {
                accessControlList.add(new UserNameAdto(accessTrustee));
            }
        }

        this.multiClipToZip = profile.isMultiClipToZip();
        this.includeMetadataInMultiClipToZip = profile.isIncludeMetadataInMultiClipToZip();
        this.multiClipToZipTemplate = profile.getMultiClipToZipTemplate();
        this.autoRetryFailedJobs = profile.isAutoRetryFailedJobs();
        this.maxFailedRetries = profile.getMaxFailedRetries();
        this.retryDelaySeconds = profile.getRetryDelaySeconds();
        this.incidentClipExportTracking = profile.isIncidentClipExportTracking();
        this.exportWatermark = new ExportWatermarkSettingsAdto(profile.getWatermarkSettings());
    }

    public ExportProfileAdto() {}

    /**
     * Defaults to summary mode, so callers that want every field must use the overload and pass
     * false.
     */
    public static ExportProfileAdto fromProfile(ExportProfile profile, Logic logic) {
        return fromProfile(profile, true, logic);
    }

    public static ExportProfileAdto fromProfile(ExportProfile profile, boolean summaryOnly, Logic logic) {
        // Returns null for a null profile instead of throwing.
        return profile == null ? null : new ExportProfileAdto(profile, summaryOnly, logic);
    }

    public static List<ExportProfileAdto> fromProfiles(List<ExportProfile> profiles, boolean summaryOnly, Logic logic) {
        // Unlike fromProfile, this does not handle nulls. A null list throws NullPointerException,
        // and a null element reaches the constructor and fails there.
        return profiles.stream().map((ep) -> new ExportProfileAdto(ep, summaryOnly, logic)).collect(Collectors.toList());
    }

    /**
     * Builds a full object with a null Logic, so offsiteServiceConfig already starts null. It then
     * clears the id and every template string below, keeping all the other options. A null profile
     * throws NullPointerException.
     */
    public static ExportProfileAdto forExport(ExportProfile profile) {
        ExportProfileAdto profileAdto = new ExportProfileAdto(profile, false, null);
        profileAdto.id = null;
        // Clears the config on the returned object, leaving the source profile untouched.
        profileAdto.offsiteServiceConfig = null;
        profileAdto.exportMetadataTemplate.metadataFilenameTemplate = null;
        profileAdto.exportMetadataTemplate.metadataContentTemplate = null;
        profileAdto.convertedFootageTemplate.filenameTemplate = null;
        profileAdto.convertedFootageTemplate.metadataFilenameTemplate = null;
        profileAdto.convertedFootageTemplate.metadataContentTemplate = null;
        profileAdto.originalFootageTemplate.filenameTemplate = null;
        profileAdto.originalFootageTemplate.metadataFilenameTemplate = null;
        profileAdto.originalFootageTemplate.metadataContentTemplate = null;

        // The constructor always creates this object in full mode, so this check passes for
        // objects built by this method.
        if (profileAdto.exportTitlePageTemplate != null) {
            profileAdto.exportTitlePageTemplate.titlePageTemplate = null;
        }
        profileAdto.multiClipToZipTemplate = null;
        return profileAdto;
    }
}
