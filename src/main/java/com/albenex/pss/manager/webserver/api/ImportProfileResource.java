/*
 * Serves the REST endpoints under /import-profiles that list, read, create, update, export and
 * delete stored import profiles, plus a static helper that seeds a default profile. Each request
 * opens a PssHibernateThreadContext in a try-with-resources block, does its reads and writes
 * there, and commits before leaving. Follow-up work runs after the block closes, using flags or
 * the entity captured inside it: restarting automatic imports, or adding, restarting or removing
 * the CRS service. Create and update share one validation path: the DTO validator, a
 * duplicate-name scan, conversion with ImportProfile.fromAdto, and a check that prompted and
 * mandatory field names exist among the visible user-defined media custom fields.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.ImportProfileAllowedActions;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.ImportProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.ImportProfileExportAdto;
import com.albenex.pss.manager.webserver.api.dto.ImportProfileTemplateAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;

@Controller
@Path("/import-profiles")
@PssPermissionRequired(PssPermission.IMPORT_PROFILE_VIEW)
public class ImportProfileResource extends PssRootResource {
    private static final Log LOG = Log.makeLog();
    /**
     * Shared by all requests and used only to serialise export files.
     */
    private static final Gson gson = MetadataGsonBuilder.createPrettyWebApiGson(true);
    /**
     * Used only by deleteProfile; create and update audit through auditLogic instead.
     */
    private final AuditLogger auditLogger;
    /**
     * Supplies the flag passed to ImportProfileAdtoValidator on both create and update.
     */
    private final InitSettings initSettings;

    public ImportProfileResource(final AuditLogger auditLogger, final InitSettings initSettings) {
        this.auditLogger = auditLogger;
        this.initSettings = initSettings;
    }

    @GET
    @PssPermissionRequired({PssPermission.IMPORT_PROFILE_VIEW, PssPermission.ASSET_IMPORT})
    public List<ImportProfileAdto> getImportProfiles() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Mapping to DTOs happens inside the try block, while the read-only context is still
            // open.
            return ctxt.db.importProfiles
                    .findAllSortedByName()
                    .stream()
                    .map(this::createAdto)
                    .collect(Collectors.toList());
        }
    }

    @GET
    @Path("/templates")
    @PssPermissionRequired({PssPermission.IMPORT_PROFILE_VIEW, PssPermission.ASSET_IMPORT})
    public List<ImportProfileTemplateAdto> getImportProfileTemplates(@QueryParam("summaryOnly") final boolean summaryOnly) {
        final List<ImportProfileTemplateAdto> profiles = new ArrayList<>();

        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // The field set and locale are fetched once and reused for every profile in the loop.
            final CustomFieldSet customFieldSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
            final CFLocale locale = getLocale();

            for (final ImportProfile profile : ctxt.db.importProfiles.findAllSortedByName()) {
                // A null permission group counts as public; any other non-PUBLIC group hides the
                // profile unless the caller holds that group's view permission.
                if (profile.getProfile().permissionGroup != null
                        && profile.getProfile().permissionGroup != CustomField.FieldPermGroup.PUBLIC
                        && !hasPermission(profile.getProfile().permissionGroup.viewPermission)) {
                    continue;
                }

                final ImportProfileTemplateAdto template = createTemplateAdto(profile);
                // Always set to a non-null list, so a profile with no prompted fields yields an
                // empty list rather than null.
                template.customFields = new ArrayList<>();

                if (profile.getProfile().promptedFields != null && !profile.getProfile().promptedFields.isEmpty()) {
                    for (final String field : profile.getProfile().promptedFields) {
                        // Names with no matching field give null and are dropped without error.
                        final CustomField customField = customFieldSet.findField(field, false);
                        if (customField != null) {
                            final CustomFieldAdto customFieldAdto = CustomFieldAdto.create(customField, getVisit(), customField.getDefaultValue(), locale, summaryOnly);

                            final List<String> mandatory = profile.getProfile().promptedMandatory;
                            if (mandatory != null) {
                                // The flag is only overwritten when a mandatory list exists, and
                                // List.contains matches case exactly, whereas
                                // validateTheMandatoryFields ignores case.
                                customFieldAdto.mandatory = mandatory.contains(customFieldAdto.name);
                            }

                            // Unreadable fields are left out, but the template itself is still
                            // returned.
                            if (customFieldAdto.canRead) {
                                template.customFields.add(customFieldAdto);
                            }
                        }
                    }
                }

                profiles.add(template);
            }
        }

        return profiles;
    }

    @GET
    @Path("/{id}")
    public ImportProfileAdto getImportProfile(@PathParam("id") final int id) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            final ImportProfile profile = ctxt.db.importProfiles.get(id);
            if (profile == null) {
                // A missing id gives a bad request here, whereas deleteProfile answers not found.
                throw badRequest("This profile export does not exist");
            }
            return createAdto(profile);
        }
    }

    @PUT
    @Path("/{id}")
    @PssPermissionRequired(PssPermission.IMPORT_PROFILE_EDIT)
    public ImportProfileAdto updateImportProfile(final ImportProfileAdto adto) {
        // Runs before any context opens, so an invalid DTO fails without touching the database.
        ImportProfileAdtoValidator.throwIfInvalidAdto(adto, this.initSettings.isImportByReferenceAcceptingAllForEmptyAllowlist());

        ImportProfile oldProfile;
        boolean autoImportsNeedsRestart;
        boolean crsNeedsRestart;
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            // A duplicate name or encryption failure throws here, before the stored entity is
            // changed, so the commit is never reached.
            final ImportProfile newProfile = this.getAndValidateTheNewProfile(adto, ctxt);
            // newProfile is never saved itself; it only serves as the source of values copied onto
            // this stored entity.
            oldProfile = ctxt.db.importProfiles.get(adto.id.longValue());
            if (oldProfile == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            // The audit runs before copyFieldsOver, so differences are measured against the stored
            // values.
            getLogic().auditLogic().auditDifference(oldProfile, newProfile, getAuditSession(), AuditEntry.EventType.IMPORT_PROFILE_UPDATED);

            // Both restart flags must be computed before copyFieldsOver; afterwards oldProfile
            // already holds the new values and the comparisons would see no change.
            autoImportsNeedsRestart = autoImportsNeedsRestart(oldProfile, newProfile);
            crsNeedsRestart = shouldRestartCrs(oldProfile, newProfile);

            copyFieldsOver(oldProfile, newProfile);
            // The sentinel "-(noChange)-" means the client did not resend the secret, so the
            // stored one is kept; copyFieldsOver never touches the secret, so this is the only
            // place it is updated.
            if (!"-(noChange)-".equals(newProfile.getSecret())) {
                oldProfile.setSecret(newProfile.getSecret());
            }

            ctxt.db.importProfiles.update(oldProfile);
            ctxt.commit();
        }

        // Restarts run only after a successful commit, so a failed save never triggers them.
        if (autoImportsNeedsRestart) {
            getLogic().importLogic().restartAutoImports();
        }

        if (crsNeedsRestart) {
            // oldProfile now carries the updated values, so the CRS service is restarted with
            // them.
            getLogic().crsLogic().restartCrsService(oldProfile);
        }

        return createAdto(oldProfile);
    }

    private ImportProfile getAndValidateTheNewProfile(final ImportProfileAdto adto, final PssHibernateThreadContext ctxt) {
        checkUpdatedProfileName(ctxt, adto.name, adto.id);

        try {
            final ImportProfile newProfile = ImportProfile.fromAdto(getLogic(), adto);
            validatePromptedFields(newProfile.getProfile());
            return newProfile;
        } catch (final ScrambleKeyMissingException | EncryptionFailureException ignored) {
            // The encryption exception is replaced by a web exception carrying only a message key;
            // the original is discarded.
            throw new PssWebApplicationException("errorFailedToEncryptPassword");
        }
    }

    private boolean autoImportsNeedsRestart(final ImportProfile oldProfile, final ImportProfile newProfile) {
        // Switching automatic on or off in either direction always requires a restart.
        if (oldProfile.isAutomatic() != newProfile.isAutomatic()) {
            return true;
        }

        if (newProfile.isAutomatic()) {
            return ObjectUtil.areEqual(oldProfile, newProfile);
        }

        return false;
    }

    /**
     * Copies every editable field except the id and the secret; the caller handles the secret
     * against the sentinel.
     */
    private static void copyFieldsOver(final ImportProfile toUpdate, final ImportProfile newValueSource) {
        toUpdate.setName(newValueSource.getName());
        toUpdate.setDescription(newValueSource.getDescription());
        toUpdate.setProfile(newValueSource.getProfile());
        toUpdate.setAutomatic(newValueSource.isAutomatic());
        toUpdate.setAuthKey(newValueSource.getAuthKey());
        toUpdate.setConfirmFileTemplate(newValueSource.getConfirmFileTemplate());
        toUpdate.setCommitFilePathTemplate(newValueSource.getCommitFilePathTemplate());
        toUpdate.setConfirmFilePathTemplate(newValueSource.getConfirmFilePathTemplate());
    }

    /**
     * True only when the new profile has a crsPoller and its name, profile settings, auth key or
     * secret changed. For example, with crsPoller set, only the description edited and the secret
     * sent as "-(noChange)-", the result is false.
     */
    private boolean shouldRestartCrs(final ImportProfile oldProfile, final ImportProfile newProfile) {
        return newProfile.getProfile().crsPoller != null &&
                (!Objects.equals(oldProfile.getName(), newProfile.getName()) ||
                        !Objects.equals(oldProfile.getProfile(), newProfile.getProfile()) ||
                        !"-(noChange)-".equals(newProfile.getSecret()) ||
                        !Objects.equals(oldProfile.getAuthKey(), newProfile.getAuthKey()));
    }

    /**
     * Takes the importer-side ImportProfileAdto, a different type from the web DTO of the same
     * simple name. Null lists skip their check; empty lists pass trivially.
     */
    private void validatePromptedFields(final com.albenex.pss.importer.profile.ImportProfileAdto profile) {
        if (profile.promptedFields != null) {
            validateThePromptedFields(profile.promptedFields);
        }

        if (profile.promptedMandatory != null) {
            validateTheMandatoryFields(profile.promptedMandatory, profile.promptedFields);
        }
    }

    /**
     * Each prompted name must match a visible user-defined media field, ignoring case. The first
     * unknown name raises a 400 naming that field.
     */
    private void validateThePromptedFields(final List<String> promptedFields) {
        final CustomFieldSet fieldSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
        final Collection<CustomField> fields = fieldSet.getVisibleUserDefinedFields();
        for (final String promptedField : promptedFields) {
            if (fields.stream().noneMatch(f -> StringUtil.areEqualIgnoringCase(f.getName(), promptedField))) {
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorImportProfileInvalidPromptedField", promptedField);
            }
        }
    }

    /**
     * Each mandatory name must also appear among the prompted names, ignoring case; if no prompted
     * list exists, any mandatory entry fails. For example, prompted ["Location"] accepts mandatory
     * ["location"] but rejects ["Officer"].
     */
    private void validateTheMandatoryFields(final List<String> promptedMandatory, final List<String> promptedFields) {
        for (final String mandatory : promptedMandatory) {
            if (promptedFields == null || promptedFields.stream().noneMatch(f -> StringUtil.areEqualIgnoringCase(mandatory, f))) {
                throw new PssWebApplicationException(Response.Status.BAD_REQUEST, "errorImportProfileInvalidPromptedMandatory", mandatory);
            }
        }
    }

    @POST
    @PssPermissionRequired(PssPermission.IMPORT_PROFILE_EDIT)
    public ImportProfileAdto createProfile(final ImportProfileAdto adto) {
        ImportProfileAdtoValidator.throwIfInvalidAdto(adto, this.initSettings.isImportByReferenceAcceptingAllForEmptyAllowlist());

        ImportProfile profile;
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(false)) {
            // Passing a null id means any existing profile with the same name conflicts, because
            // no stored id equals null.
            checkUpdatedProfileName(ctxt, adto.name, null);
            try {
                profile = ImportProfile.fromAdto(getLogic(), adto);
            } catch (final ScrambleKeyMissingException | EncryptionFailureException ignored) {
                throw new PssWebApplicationException("errorFailedToEncryptPassword");
            }
            validatePromptedFields(profile.getProfile());

            // Creation is audited as a difference from null, before the profile is saved.
            getLogic().auditLogic().auditDifference(
                    null, profile, getAuditSession(), AuditEntry.EventType.IMPORT_PROFILE_CREATED);

            ctxt.db.importProfiles.save(profile);
            ctxt.commit();
        }

        // Only automatic profiles affect the running auto-imports, so manual ones skip the
        // restart.
        if (profile.isAutomatic()) {
            getLogic().importLogic().restartAutoImports();
        }

        // The CRS service is only added when the profile has a crsPoller and the request carried
        // both an auth key and a secret.
        if (isCRSDetailsPresent(adto, profile)) {
            getLogic().crsLogic().addCrsService(profile);
        }
        return createAdto(profile);
    }

    private boolean isCRSDetailsPresent(final ImportProfileAdto adto, final ImportProfile profile) {
        // The auth key and secret are read from the request DTO, not from the converted profile.
        return profile.getProfile().crsPoller != null && StringUtil.isNotEmpty(adto.authKey) && StringUtil.isNotEmpty(adto.secret);
    }

    /**
     * Scans every profile with an exact, case-sensitive name comparison. Skipping the profile with
     * the given id lets an update keep its own name.
     */
    private void checkUpdatedProfileName(final PssHibernateThreadContext ctxt, final String name, final Long id) {
        for (final ImportProfile p : ctxt.db.importProfiles.findAll()) {
            if (p.getName().equals(name) && !p.getId().equals(id)) {
                throw new PssWebApplicationException("settingsGroupImportProfileNameDuplicateError");
            }
        }
    }

    @POST
    @Produces("application/octet-stream")
    @Consumes("application/x-www-form-urlencoded")
    @Path("export")
    @PssPermissionRequired(PssPermission.IMPORT_PROFILE_EXPORT)
    public Response export(@FormParam("name") final String name, @FormParam("id") final Long id) {
        // A new instance is made per call because SimpleDateFormat is not thread-safe. The pattern
        // gives local hours, minutes and seconds, then day, month and year.
        final DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
        final Date date = new Date();

        ImportProfile profile;
        // The entity is loaded inside the read-only context, and the export DTO is built after the
        // context closes.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            profile = ctxt.db.importProfiles.get(id.longValue());
            if (profile == null) {
                // An unknown id gives a plain 400 with no message.
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }
        }

        final ImportProfileExportAdto adto = new ImportProfileExportAdto(profile);
        // The file name uses the caller-supplied name form parameter, passed through
        // toSafeFileName, not the stored profile name.
        final String fileName = "import-profile-" + StringUtil.toSafeFileName(name) + "-" + dateFormat.format(date) + ".json";

        // The JSON is sent as UTF-8 bytes, and the audit entry records both the given name and the
        // generated file name.
        return createFileDownloadResponseWithAuditTemplateAndParams(StringUtil.toUtf8(gson.toJson(adto)), fileName, AuditTemplateType.IMPORT_PROFILE_EXPORTED, name, fileName);
    }

    private ImportProfileAdto createAdto(final ImportProfile profile) {
        // Allowed actions depend on the current visit, so the same profile can show different
        // actions to different callers.
        return new ImportProfileAdto(profile, new ImportProfileAllowedActions(this.getVisit()));
    }

    private ImportProfileTemplateAdto createTemplateAdto(final ImportProfile profile) {
        return new ImportProfileTemplateAdto(profile);
    }

    @DELETE
    @Path("/{id}")
    @PssPermissionRequired(PssPermission.IMPORT_PROFILE_EDIT)
    public void deleteProfile(@PathParam("id") final int id) {
        ImportProfile profile;
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(false)) {
            profile = ctxt.db.importProfiles.get(id);
            if (profile == null) {
                // An unknown id gives 404 here, unlike the 400 from getImportProfile.
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            // A profile referenced by import jobs cannot be deleted; the exception leaves the
            // commit unreached.
            if (ctxt.db.importJobs.existsForProfile(profile)) {
                throw new PssWebApplicationException("settingsGroupImportProfileInUseError");
            }

            if (profile.getProfile().crsPoller != null) {
                getLogic().crsLogic().deleteCrsService(profile);
            }

            // The audit entry is written with the profile name before the row is deleted.
            auditLogger.log(new AuditEntryBuilder().withAuditSession(getAuditSession()),
                    AuditTemplateType.IMPORT_PROFILE_DELETED, profile.getName());

            ctxt.db.importProfiles.delete(id);
            ctxt.commit();
        }

        // The entity captured before deletion still answers isAutomatic after the context has
        // closed.
        if (profile.isAutomatic()) {
            getLogic().importLogic().restartAutoImports();
        }
    }

    /**
     * Seeds a single profile only when none exist, using the localised default name, empty
     * importer settings, not automatic, and null for the remaining constructor arguments. The
     * commit runs whether or not a profile was added.
     */
    public static void initialiseDefaultProfile(final Logic logic) {
        try (final PssHibernateThreadContext ctxt = logic.getContext()) {
            final List<ImportProfile> profiles = ctxt.db.importProfiles.findAll();
            if (profiles.isEmpty()) {
                LOG.info("Adding default ImportProfile");

                final com.albenex.pss.importer.profile.ImportProfileAdto adto = new com.albenex.pss.importer.profile.ImportProfileAdto();
                final ImportProfile profile = new ImportProfile(
                        UiBundle.getAccessor(null).getString(UiBundle.Key.ImportProfileDefaultName),
                        null,
                        adto,
                        false,
                        null,
                        null,
                        null
                );

                ctxt.db.importProfiles.save(profile);
            }

            ctxt.commit();
        }
    }
}
