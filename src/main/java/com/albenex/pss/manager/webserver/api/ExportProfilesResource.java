/*
 * Serves the export-profile settings API: listing stored profiles, offering a starter template for
 * each selectable type, creating and importing profiles, and dry-running offsite service
 * configurations. Every incoming DTO goes through populateExportProfileFromAdto, which validates
 * the name, type, output directory, watermark settings and ready-rule expression, then writes all
 * fields into the entity in one positional update call. Creation then applies the default-profile
 * flag and the access list before saving and committing in one context. The test endpoints share
 * one flow: with no id they build an unsaved profile, otherwise they load the visible stored
 * profile read-only and overlay the posted values, then pass it to the service-specific test
 * logic. The class annotation requires view permission for everything, and each write or test
 * endpoint also requires edit permission.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.LocaleUtil;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.incident.ExpressionParser.ProcessType;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfile.OptionalExportBool;
import com.albenex.pss.manager.model.ExportProfileBoxConfig;
import com.albenex.pss.manager.model.ExportProfileImport;
import com.albenex.pss.manager.model.ExportProfileTemplate;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OffsiteServiceType;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.watermarks.WatermarkSettings;
import com.albenex.pss.manager.model.watermarks.WatermarkSettingsParser;
import com.albenex.pss.manager.util.TemplateUtil;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportProfileBoxEmailAdto;
import com.albenex.pss.manager.webserver.api.dto.ExportTitlePageTemplateAdto;
import com.albenex.pss.manager.webserver.api.dto.TestResponseAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.albenex.pss.manager.model.ExportProfile.OptionalExportBool.NO;
import static com.albenex.pss.manager.model.ExportProfile.OptionalExportBool.NOT_APPLICABLE;
import static com.albenex.pss.manager.model.ExportProfile.OptionalExportBool.YES;
import static com.albenex.pss.manager.model.ExportProfileType.EVIDENCE_EXPORT;

/**
 * The root resource for all Export Profile actions
 */
@PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_VIEW)
public class ExportProfilesResource extends PssSubResource {
    /**
     * Joins the rows of the generated title page template; always a bare newline, whatever the
     * server platform.
     */
    private static final String LINE_BREAK = "\n";

    public ExportProfilesResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    /**
     * Gets all the supported profile types based on licensing options available
     * @return A list of ExportProfile representing what template the user can select
     */
    @GET
    @Path("templates")
    public List<ExportProfileAdto> getProfileTypes() {
        // XMP is offered only when the init settings name a clip metadata template file; a null
        // file name hides that type.
        boolean xmpEnabled = getLogic().getInitSettings().getXmpExportClipMetadataTemplateFileName() != null;
        // Clearance needs both the licence feature and a configured default clearance service
        // auth; the && skips the settings lookup when the feature is not licensed.
        boolean clearanceAvailable = PssOptionalFeature.hasClearance() &&
                getLogic().getSettings().getDefaultClearanceServiceAuth() != null;
        // Existing profiles are fetched only so that each suggested name can avoid a clash with a
        // stored one.
        List<ExportProfileAdto> existingProfiles = getProfiles();
        existingProfiles.sort(Comparator.comparing(p -> p.name));
        // One candidate template per ExportProfileType value, in enum declaration order, dropping
        // types that are not user selectable or whose feature is unavailable.
        return Arrays.stream(ExportProfileType.values())
                .filter(t -> t.isUserSelectable()
                        && (t != ExportProfileType.XMP || xmpEnabled)
                        && (t != ExportProfileType.GENETEC_CLEARANCE || clearanceAvailable)
                )
                .map(t -> {
                    ExportProfileAdto adto = new ExportProfileAdto();
                    adto.type = t;
                    adto.name = createDefaultNewProfileName(existingProfiles, t);
                    adto.aclEnabled = false;
                    adto.outputDirectory = "";
                    // The chained assignment sets both titlePages and overlay to YES.
                    adto.titlePages = adto.overlay = YES;
                    adto.applyWatermark = NO;
                    // The NTSC DVD default follows the server bundle's locale, not the requesting
                    // user's locale.
                    adto.ntscDvd = LocaleUtil.isNtscLocale(getLogic().getServerBundle().getLocale())
                            ? YES : NO;
                    // Evidence exports start with a metadata template, a commit file, converted
                    // footage and one file per clip; every other type marks converted footage as
                    // not applicable.
                    if (t == EVIDENCE_EXPORT) {
                        adto.exportMetadataTemplate = new ExportProfileTemplate(true);
                        adto.includeCommitFile = true;
                        adto.convertedFootage = YES;
                        adto.filePerClip = YES;
                    } else {
                        adto.convertedFootage = NOT_APPLICABLE;
                    }
                    // The defaults are run through the same population and validation as a real
                    // save and then converted back, so each template has the shape of a stored
                    // profile; an exception from validation fails the whole listing, not just one
                    // type.
                    ExportProfile ep = new ExportProfile();
                    populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), ep, adto, getLocale(), false);
                    return new ExportProfileAdto(ep, false, getLogic());
                })
                .collect(Collectors.toList());
    }

    /**
     * Worked example: if profiles named "T" and "T (2)" exist, "T" clashes, then "T (2)" clashes,
     * then "T (3)" is returned. The counter starts at 2, so the first suffix is "(2)", and the
     * loop ends because the list is finite.
     */
    protected String createDefaultNewProfileName(List<ExportProfileAdto> existingProfiles, ExportProfileType t) {
        // the type name, followed by " (n)" until it no longer clashes with an existing profile
        int nameDuplicateCount = 2;
        String profileName = t.toString();
        while (true) {
            // Copied into a fresh local because the lambda below needs an effectively final
            // variable, and profileName is reassigned.
            String suggestedName = profileName;
            if (existingProfiles.stream().noneMatch(profile -> profile.name.equals(suggestedName))) {
                return profileName;
            }
            profileName = t + " (" + nameDuplicateCount++ + ")";
        }
    }

    /**
     * Gets all the available profiles
     * @return A list of ExportProfiles
     */
    @GET
    public List<ExportProfileAdto> getProfiles() {
        // The DTOs are built inside the try block, so the profiles are read while the read-only
        // context is still open; the context is closed on return.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            return ExportProfileAdto.fromProfiles(ctxt.db.exportProfiles.getAvailable(true, null), false, getLogic());
        }
    }

    /**
     * @param id ID of the Export Profile to get
     * @return The subresource for the given Export Profile
     */
    @Path("{id:\\d+}")
    public ExportProfileResource getExportProfileResource(@PathParam("id") long id) {
        // The \d+ pattern routes only numeric segments here, so literal paths such as "templates"
        // and "import" never reach this sub-resource.
        return new ExportProfileResource(getResourceContext(), id);
    }

    /**
     * Create a new export profile
     * @param profile A ExportProfile representing the new export profile
     * @return A enriched ExportProfile representing how the server took the DTO
     */
    @POST
    @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
    public ExportProfileAdto createProfile(ExportProfileAdto profile) {
        ExportProfile p;
        ExportProfileAdto createdProfile;
        // Nothing is committed unless every step in this block succeeds; an exception before
        // commit closes the context without saving.
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(false)) {
            // The title page template syntax is checked first; a null profile skips this check and
            // is rejected by buildNewExportProfile through noData.
            if (profile != null && profile.exportTitlePageTemplate != null) {
                TemplateUtil.validateTemplate("title page", profile.exportTitlePageTemplate.titlePageTemplate, "exportProfileTemplateSyntaxError");
            }
            p = buildNewExportProfile(profile);
            // Auditing against a null "before" state records the whole new profile as the creation
            // difference.
            getLogic().auditLogic().auditDifference(null, p, getAuditSession(), EventType.EXPORT_PROFILE_CREATED);
            ctxt.db.exportProfiles.save(p);
            ctxt.commit();
            createdProfile = ExportProfileAdto.fromProfile(p, false, getLogic());
        }
        // The export logic is told about the profile only after the context has committed and
        // closed, so it never sees a profile whose save failed.
        getLogic().exportLogic().profileCreated(p);
        return createdProfile;
    }

    /**
     * Order matters: population validates the DTO and fills fields; the default step may reject
     * the profile or clear the flag on other profiles and commits its own context; the access list
     * is applied last. The test endpoints use buildTestExportProfile instead.
     */
    private ExportProfile buildNewExportProfile(ExportProfileAdto profile) {
        ExportProfile p = new ExportProfile();
        populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), p, profile, getLocale(), false);
        updateExportProfilesDefault(getLogic(), p, getLoggedInPssUser());
        updateAccessControlList(getLogic(), profile, p, getAuditSession());
        return p;
    }

    /**
     * Builds an unsaved profile for the test endpoints without changing the default flag of stored
     * profiles.
     */
    private ExportProfile buildTestExportProfile(ExportProfileAdto profile) {
        ExportProfile p = new ExportProfile();
        populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), p, profile, getLocale(), false);
        if (p.isDefaultProfile() && p.isAclEnabled()) {
            throw new PssWebApplicationException("errorSavingExportProfileDefaultAccessControl");
        }
        updateAccessControlList(getLogic(), profile, p, getAuditSession());
        return p;
    }

    /**
     * Input DTO object for handling export profile imports.
     */
    public static class ImportAdto {
        /**
         * Raw serialized profile text, passed unchanged to ExportProfileImport.
         */
        public String data;
    }

    /**
     * Import an Export Profile to this PSS system
     * @param adto Object containing the Export Profile data
     */
    @POST
    @Path("import")
    @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
    public ExportProfileAdto importProfile(ImportAdto adto) {
        // A null body causes a NullPointerException here, which the Throwable branch turns into a
        // bad request.
        try {
            ExportProfileImport exportProfileImport = new ExportProfileImport();
            ExportProfile profile = exportProfileImport.importProfile(getLogic(), adto.data);
            return new ExportProfileAdto(profile, false, getLogic());
        } catch (WebApplicationException e) {
            throw e;
        } catch (Throwable e) {
            throw badRequest("Error processing import data for export profile : " + e.getMessage());
        }

    }

    /**
     * Populates an ExportProfile from an ExportProfileAdto. Used internally to handle requests from client
     * to update existing export profile
     * @param p The export profile to set
     * @param adto The adto request from client.
     */
    static public void populateExportProfileFromAdto(Logic logic, HttpServletRequest request, ExportProfile p, ExportProfileAdto adto, CFLocale locale, boolean isSimulation) {
        // Every check from here to the expression cleaning runs before this method changes p, so a
        // rejected DTO leaves the entity's fields untouched by this method.
        if (adto == null) {
            throw noData();
        }
        if (StringUtil.isEmpty(adto.name)) {
            throw badRequest("Missing name");
        }
        if (adto.type == null) {
            throw badRequest("Missing type");
        }
        if (!adto.type.isUserSelectable()) {
            throw badRequest("Bad export profile type");
        }
        // Only existence on the server's file system is checked; an empty or null directory is
        // accepted.
        validateDirectory(adto.outputDirectory);

        // The same parsed settings are validated against applyWatermark and then stored, so the
        // checked value and the saved value cannot differ.
        WatermarkSettings parsedWatermarkSettings = WatermarkSettingsParser.parse(adto.exportWatermark);
        validateWatermarksConfiguration(parsedWatermarkSettings, adto.applyWatermark);

        // The ready-rule expression is checked against all incident custom fields and error text
        // is localised to the caller's locale; the cleaned form is what gets stored.
        String cleanExpression = CustomFieldResourceUtil.cleanExpression(
                adto.readyRuleExpression,
                true,
                logic.customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL),
                fieldFamily -> ProcessType.INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT,
                "errorExpression",
                locale
        );

        // Offsite configuration is handled only for a service type other than NONE; isSimulation
        // is forwarded so the export logic can tell a dry run from a real save.
        if (adto.offsiteServiceType != null && adto.offsiteServiceType != OffsiteServiceType.NONE) {
            logic.exportLogic().processAdtoConfig(request, p, adto, isSimulation);
        }

        // The profile's current access set, or a new empty one, is passed back in so that update
        // keeps membership unchanged; membership changes go through updateAccessControlList.
        Set<PssUserOrGroup> accessList = p.getAccessControlList() == null ? new HashSet<>() : p.getAccessControlList();
        // Arguments are positional, so their order must match ExportProfile.update exactly; two
        // adjacent arguments of the same type swapped by mistake would still compile. The second
        // argument and the five nulls are fixed by this caller.
        p.update(
                adto.aclEnabled,
                true,
                adto.isDefault,
                adto.name,
                adto.outputDirectory,
                adto.type,
                adto.titlePages,
                adto.overlay,
                adto.originalFootage,
                adto.confidentialMetadata,
                adto.ntscDvd,
                adto.filePerClip,
                adto.convertedFootage,
                adto.exportMetadataTemplate,
                adto.includeCommitFile,
                adto.originalFootageTemplate,
                adto.convertedFootageTemplate,
                null,
                null,
                null,
                null,
                null,
                adto.overwriteExistingFiles,
                adto.metadataLevel,
                cleanExpression,
                adto.selectClips,
                adto.encrypt,
                adto.exportTitlePageTemplate,
                accessList,
                adto.awaitConfirmation,
                adto.multiClipToZip,
                adto.multiClipToZipTemplate,
                adto.includeMetadataInMultiClipToZip,
                adto.offsiteServiceConfig,
                adto.offsiteServiceType,
                adto.highPriorityCheckRequired,
                adto.autoRetryFailedJobs,
                adto.maxFailedRetries,
                adto.retryDelaySeconds,
                adto.incidentClipExportTracking,
                parsedWatermarkSettings,
                adto.applyWatermark );
    }

    /**
     * Runs only when p is flagged as default. A default profile may not have access control
     * enabled. Otherwise every profile returned by getAvailable(false, loggedInUser) gets the
     * default flag exactly when it equals p; for example, with A currently default and p equal to
     * B, A becomes false and B becomes true.
     */
    public static void updateExportProfilesDefault(Logic logic, ExportProfile p, PssUserOrGroup loggedInUser) {
        if (p.isDefaultProfile()) {
            if (p.isAclEnabled()) {
                throw new PssWebApplicationException("errorSavingExportProfileDefaultAccessControl");
            }

            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                List<ExportProfile> exportProfiles = ctxt.db.exportProfiles.getAvailable(false, loggedInUser);
                exportProfiles.forEach(e -> e.setDefaultProfile(ObjectUtil.areEqual(e, p)));
                ctxt.commit();
            }
        }
    }

    /**
     * A field-by-field copy that checks only name and type, with none of the directory, watermark
     * or expression checks done by populateExportProfileFromAdto. Null templates keep the
     * profile's current ones, a null directory becomes "", a null metadata level becomes
     * PARENT_AND_CHILDREN, and a blank ready rule is stored as null.
     */
    public static void setExportProfileFromAdto(ExportProfile p, ExportProfileAdto adto) {
        if (adto == null || adto.name == null || adto.type == null) {
            throw badRequest("Missing name or type field");
        }
        if (!adto.type.isUserSelectable()) {
            throw badRequest("Bad export profile type");
        }

        p.setVisible(true);
        p.setName(adto.name);
        p.setType(adto.type);
        p.setSelectClips(adto.selectClips);
        p.setTitlePages(adto.titlePages);
        p.setOverlay(adto.overlay);
        p.setOriginalFootage(adto.originalFootage);
        p.setConvertedFootage(adto.convertedFootage);
        p.setConfidentialMetadata(adto.confidentialMetadata);
        p.setNtscDvd(adto.ntscDvd);
        p.setFilePerClip(adto.filePerClip);
        p.setIncludeCommitFile(adto.includeCommitFile);
        p.setEncrypt(adto.encrypt);
        p.setAwaitConfirmation(adto.awaitConfirmation);
        p.setOffsiteServiceType(adto.offsiteServiceType);
        p.setOutputDirectory(adto.outputDirectory == null ? "" : adto.outputDirectory);
        p.setDefaultProfile(adto.isDefault);
        p.setOverwriteExistingFiles(adto.overwriteExistingFiles);
        p.setMultiClipToZip(adto.multiClipToZip);
        p.setMultiClipToZipTemplate(adto.multiClipToZipTemplate);
        p.setIncludeMetadataInMultiClipToZip(adto.includeMetadataInMultiClipToZip);
        p.setHighPriorityCheckRequired(adto.highPriorityCheckRequired);

        p.setMetadataLevel(adto.metadataLevel != null ? adto.metadataLevel : ExportProfile.MetadataGenerationLevel.PARENT_AND_CHILDREN);
        if (adto.exportMetadataTemplate != null) {
            p.setExportMetadataTemplate(adto.exportMetadataTemplate);
        }
        if (adto.originalFootageTemplate != null) {
            p.setOriginalFootageTemplate(adto.originalFootageTemplate);
        }
        if (adto.convertedFootageTemplate != null) {
            p.setConvertedFootageTemplate(adto.convertedFootageTemplate);
        }
        if (adto.exportTitlePageTemplate != null) {
            p.setExportTitlePageTemplate(adto.exportTitlePageTemplate);
        }
        p.setReadyRuleExpression(StringUtil.trimToNull(adto.readyRuleExpression));
        p.setWatermarkSettings(WatermarkSettingsParser.parse(adto.exportWatermark));
        p.setApplyWatermark(adto.applyWatermark);
    }

    /**
     * A malformed path makes Paths.get throw InvalidPathException, which maps to the "other" error
     * key; a well-formed path that does not exist maps to the "not found" key. Whether the
     * directory can be written to is not checked.
     */
    private static void validateDirectory(String directory) throws PssWebApplicationException {
        if (StringUtil.isEmpty(directory)) {
            return;
        }
        try {
            java.nio.file.Path writeDir = Paths.get(directory);
            if (!Files.exists(writeDir)) {
                throw new PssWebApplicationException("exportProfileDirectoryErrorNotFound");
            }
        } catch (InvalidPathException ipx) {
            throw new PssWebApplicationException("exportProfileDirectoryErrorOther");
        }
    }

    /**
     * YES, YES_EDITABLE and NO_EDITABLE require the parsed settings to be enabled, and NO requires
     * them to be disabled. Any other value, such as NOT_APPLICABLE, accepts either state.
     */
    private static void validateWatermarksConfiguration(WatermarkSettings parsedWatermarkSettings, OptionalExportBool applyWatermark) {
       if ( (applyWatermark == OptionalExportBool.YES
                || applyWatermark == OptionalExportBool.YES_EDITABLE
                || applyWatermark == OptionalExportBool.NO_EDITABLE
            ) && !parsedWatermarkSettings.enabled
       ) {
           throw badRequest("Configuration required if watermarks enabled");
       }
       if (applyWatermark == OptionalExportBool.NO && parsedWatermarkSettings.enabled) {
           throw badRequest("Configuration cannot be enabled when watermark is turned off");
       }
    }

    /**
     * Obtain the box service account email
     * 
     * @param adto the adto containing the box config to test
     * @return the box service account email
     */
    @POST
    @Path("serviceAccountEmail")
    @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
    public ExportProfileBoxEmailAdto getBoxServiceAccountEmail(ExportProfileAdto adto) {
        // A null service type is accepted; only an explicit type other than BOX is rejected.
        if (adto.offsiteServiceType != null && adto.offsiteServiceType != OffsiteServiceType.BOX) {
            throw badRequest("errorExpectedBoxServiceType");
        }
        if (StringUtil.isEmpty(adto.offsiteServiceConfig)) {
            throw badRequest("errorBoxServiceConfig");
        }
        ExportProfileBoxConfig config;
        try {
            // A malformed JSON config throws inside the try and is reported with the same
            // errorBoxServiceConfig key as a missing config.
            config = MetadataGsonBuilder.createSimpleGson().fromJson(adto.offsiteServiceConfig, ExportProfileBoxConfig.class);
            if (config == null) {
                throw badRequest("errorBoxServiceConfig");
            }
            // The "-(noChange)-" marker means the client did not resend the stored config. With an
            // id, the stored profile must exist and be visible; without one, the source profile
            // named by sourceProfileId is used. Either way, only boxConfigJson is taken from
            // storage.
            if ("-(noChange)-".equals(config.boxConfigJson)) {
                // we are being asked to "test" the current config which has already been set and the config itself is not being posted back to us
                ExportProfileBoxConfig stored;
                if (adto.id != null) {
                    // retrieve the config from the stored profile
                    try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                        ExportProfile ep = ctxt.db.exportProfiles.getById(adto.id);
                        stored = ep == null || !ep.isVisible() ? null : ep.asBoxConfig();
                    }
                } else {
                    // retrieve the config from the source profile
                    ExportProfile source = getLogic().exportLogic().findSourceProfile(config.sourceProfileId, OffsiteServiceType.BOX);
                    stored = source == null ? null : source.asBoxConfig();
                }
                if (stored == null) {
                    throw badRequest("errorBoxServiceConfig");
                }
                config.boxConfigJson = stored.boxConfigJson;
            }
        } catch (WebApplicationException e) {
            throw e;
        } catch (Throwable e) {
            throw badRequest("errorBoxServiceConfig");
        }
        ExportProfileBoxEmailAdto emailAdto = new ExportProfileBoxEmailAdto();
        // With an empty config, or when the lookup fails with an IOException or runtime exception,
        // the response still succeeds, with a null serviceAccountEmail.
        if (!StringUtil.isEmpty(config.boxConfigJson)) {
            try {
                emailAdto.serviceAccountEmail = getLogic().boxExportLogic().getServiceAccountEmail(config);
            } catch (IOException | RuntimeException e) {
                // ignore when unable to obtain the box service account
            }
        }
        return emailAdto;
    }

    /**
     * ENDPOINT: Generate new title page template
     *
     * @return An object containing the title page template
     */
    @GET
    @Path("title-page-template")
    public ExportTitlePageTemplateAdto generateTitlePageTemplate() {
        ExportTitlePageTemplateAdto adto = new ExportTitlePageTemplateAdto();
        UiBundle.Accessor uiBundle = getLogic().getServerBundle();

        // Builds a two-column table whose "|-:|-|" row right-aligns the label column. Labels are
        // localised through the server bundle, not the request locale, and the ${...} placeholders
        // are left for the export to fill in.
        adto.titlePageTemplate = "${videoIds}" + LINE_BREAK + LINE_BREAK +
                "| | |" + LINE_BREAK +
                "|-:|-|" + LINE_BREAK +
                "| " + uiBundle.getString(Key.ExportRecordingStart) + "| ${recordingStartTime} |" + LINE_BREAK +
                "| " + uiBundle.getString(Key.ExportRecordingEnd) + "| ${recordingEndTime} |" + LINE_BREAK +
                "| " + uiBundle.getString(Key.ExportRecordingBy) + "| ${recordingOwner} |" + LINE_BREAK +
                "| " + uiBundle.getString(Key.ExportRecordingId) + "| ${recorderId} |" + LINE_BREAK +
                "| " + uiBundle.getString(Key.ExportRecordingSource) + "| ${sourceName} |" + LINE_BREAK +
                "| ${mediaName}" + uiBundle.getString(Key.ExportRecordingCreatedOn) + "| ${creationTimeStamp} |" + LINE_BREAK +
                "| " + uiBundle.getString(Key.ExportBy) + "| ${exportOwner} |";

        return adto;
    }

    /**
     * With no id, a fresh profile is built, which also runs the access-list step but leaves stored
     * default flags alone. With an id, the stored visible profile is overlaid with the posted values in a
     * read-only context where no commit is called, and the result is tested after that context
     * closes.
     */
    @POST
    @Path("/ectest")
    @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
    public TestResponseAdto testEvidenceComConfiguration(ExportProfileAdto adto){
        if (adto == null) {
            throw noData();
        }

        ExportProfile profile = null;

        if (adto.id == null ) {
            profile = buildTestExportProfile(adto);
        } else {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                ExportProfile ep = ctxt.db.exportProfiles.getById(adto.id);
                if (ep == null || !ep.isVisible()) {
                    // Both a missing profile and a hidden one are answered with 404, so hidden
                    // profiles cannot be told apart from absent ones.
                    throw new WebApplicationException(Response.Status.NOT_FOUND);
                }
                populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), ep, adto, getLocale(), false);
                profile = ep;
            }
        }
        return getLogic().evidenceComLogic().testConfiguration(profile);
    }

    /**
     * Same build-or-load flow as the endpoint above; only the logic that receives the profile
     * differs.
     */
    @POST
    @Path("/auror-config-test")
    @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
    public TestResponseAdto testAurorConfiguration(ExportProfileAdto adto){
        if (adto == null) {
            throw noData();
        }

        ExportProfile profile = null;

        if (adto.id == null ) {
            profile = buildTestExportProfile(adto);
        } else {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                ExportProfile ep = ctxt.db.exportProfiles.getById(adto.id);
                if (ep == null || !ep.isVisible()) {
                    throw new WebApplicationException(Response.Status.NOT_FOUND);
                }
                populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), ep, adto, getLocale(), false);
                profile = ep;
            }
        }
        return getLogic().aurorLogic().testConfiguration(profile);
    }

    /**
     * Same flow as the other test endpoints; the false flag is what sets this token test apart
     * from the config test below.
     */
    @POST
    @Path("/justizbox-token-test")
    @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
    public TestResponseAdto testJustizboxTokenConfiguration(ExportProfileAdto adto){
        if (adto == null) {
            throw noData();
        }
        ExportProfile profile = null;
        if (adto.id == null ) {
            profile = buildTestExportProfile(adto);
        } else {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                ExportProfile ep = ctxt.db.exportProfiles.getById(adto.id);
                if (ep == null || !ep.isVisible()) {
                    throw new WebApplicationException(Response.Status.NOT_FOUND);
                }
                populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), ep, adto, getLocale(), false);
                profile = ep;
            }
        }
        return getLogic().justizboxLogic().testConfiguration(profile, false);
    }

    /**
     * Same flow as the token test, but passes true to the same testConfiguration method.
     */
    @POST
    @Path("/justizbox-config-test")
    @PssPermissionRequired(PssPermission.INCIDENT_EXPORTS_SETTINGS_EDIT)
    public TestResponseAdto testJustizboxConfiguration(ExportProfileAdto adto){
        if (adto == null) {
            throw noData();
        }
        ExportProfile profile = null;

        if (adto.id == null ) {
            profile = buildTestExportProfile(adto);
        } else {
            try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                ExportProfile ep = ctxt.db.exportProfiles.getById(adto.id);
                if (ep == null || !ep.isVisible()) {
                    throw new WebApplicationException(Response.Status.NOT_FOUND);
                }
                populateExportProfileFromAdto(getLogic(), getResourceContext().getHttpRequest(), ep, adto, getLocale(), false);
                profile = ep;
            }
        }

        return getLogic().justizboxLogic().testConfiguration(profile, true);
    }

    /**
     * A null accessControlList in the DTO means no change was requested, and null add and remove
     * collections are passed on. Otherwise the lists are diffed: with a current list {A, B} and a
     * posted list {B, C}, C is added and A is removed.
     */
    public static void updateAccessControlList(Logic logic, ExportProfileAdto exportProfileAdto,
            ExportProfile exportProfile, AuditSession auditSession) {
        Collection<PssUserOrGroup> addAccessControlList = null;
        Collection<PssUserOrGroup> removeAccessControlList = null;

        // Validate and extract the users or groups to add to and remove from the export profile
        if (exportProfileAdto.accessControlList != null) {
            List<PssUserOrGroup> newList = sanitizeUsersOrGroupsFromDtos(logic, exportProfileAdto.accessControlList, "errorUnknownUserOrGroup");
            addAccessControlList = CollectionUtil.subtract(newList, exportProfile.getAccessControlList());
            removeAccessControlList = CollectionUtil.subtract(exportProfile.getAccessControlList(), newList);
        }

        // Only newly added entries are checked for deleted users or groups; entries being removed
        // are never rejected.
        if (addAccessControlList != null) {
            testCollectionForDeletedUsersOrGroups(addAccessControlList);
        }
        logic.exportLogic().updateAccessControlList(exportProfile, addAccessControlList, removeAccessControlList, auditSession);
    }
}
