/*
 * Exposes device profiles over a JAX-RS web API for reading, listing, templating, creating,
 * editing, reordering, soft-deleting, exporting to a JSON download and parsing an export back into
 * an unsaved profile. Write endpoints open an outer Hibernate thread context, change the entity,
 * record an audit entry, commit, and only then broadcast a ConfigChangeInfo through
 * fireConfigurationChanged. Incoming configurations go through updateProfileFromAdto, which parses
 * them, runs family-specific validators against the profile's previous configuration, replaces
 * submitted integration passwords with hash pairs and recomputes FIPS compliance. Outgoing
 * profiles go through createAdto, which swaps each stored password field for the "-(noChange)-"
 * marker; sending that marker back makes the update path keep the stored hashes.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.logic.device.DeviceLogic;
import com.albenex.pss.manager.logic.device.DeviceProfileAllowedActions;
import com.albenex.pss.manager.logic.hashing.WgPasswordUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.GsmPowerBehaviour;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.VBDeviceProfileConfiguration;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.IncludeInWadl;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileAllowedConfigurations;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileBaseVehicleConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileExportAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileLocaleProvider;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileM500ConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileM500EConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileNameAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileSvxConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileV700ConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileWgBwcCommonProperties;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileWgConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.MobileAppSupportAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.SmartControlPasswordValidator;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonObject;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityRequirements;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.ws.rs.DELETE;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.cxf.jaxrs.model.wadl.Description;
import org.springframework.stereotype.Controller;

/**
 * DEVICE_PROFILES_VIEW is declared at class level. Write endpoints declare DEVICE_PROFILES_EDIT on
 * the method, export declares DEVICE_PROFILE_EXPORT, and the list endpoint declares a pair of
 * permissions.
 */
@Controller
@Tag(name = "Device Profiles")
@IncludeInWadl
@IncludeInOpenApi
@Description(
    title = "Device Profiles",
    value = "The device profiles resource represents device profiles in the system, and can be used to view, edit, import or export device profiles."
)
@PssPermissionRequired(PssPermission.DEVICE_PROFILES_VIEW)
@SecurityRequirements({
    @SecurityRequirement(name = "Api-Key-Basic"),
    @SecurityRequirement(name = "Api-Key-Digest")
})
public class DeviceProfilesResource extends PssSubResource {

    // Shared logger, used for import failures and for families whose FIPS compliance check is not
    // supported.
    private static final Log LOG = Log.makeLog();

    // Writes the delete audit entry directly from a template; creates and updates are audited
    // through auditLogic().auditDifference instead.
    private final AuditLogger auditLogger;

    // The resource context goes to PssSubResource, which supplies the inherited helpers used
    // throughout, such as getLogic, getVisit and getAuditSession.
    public DeviceProfilesResource(PssResourceContext resourceContext, AuditLogger auditLogger) {
        super(resourceContext);
        this.auditLogger = auditLogger;
    }

    @Path("/{profileId:\\d+}")
    @GET
    @Description("Generate information for specified device profile.")
    @Operation(
        summary = "Generates information for device profile specified by profileId path parameter.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Device profiles",
                content = @Content(
                    mediaType = "application/json",
                    schema = @Schema(implementation = DeviceProfileAdto.class)
                )
            ),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
            @ApiResponse(responseCode = "404", description = "Device profile does not exist")
        }
    )
    public DeviceProfileAdto getProfile(@PathParam("profileId") long profileId) {
        // createAdto runs inside the try block, so the profile is converted while the read-only
        // context is still open.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            DeviceProfile profile = ctxt.db.deviceProfiles.get(profileId);
            // Profiles are soft-deleted (see deleteProfile), so a row that reports isDeleted()
            // gives the same 404 as an unknown id.
            if (profile == null || profile.isDeleted()) {
                throw notFound();
            }
            // Single-profile reads include full detail and honour the external-app setting, unlike
            // the list endpoint, which passes false for both.
            return createAdto(
                profile,
                ctxt.db.deviceProfiles.isFamilyDefault(profile),
                true,
                getShowExternalAppConfig(),
                getAllowedActions(profile.getFamily()),
                getAllowedConfigurations(profile)
            );
        }
    }

    @Path("/template")
    @GET
    @Description("Generate a template from which to create a new device profile.")
    @Operation(
        summary = "Generate a template from which to create a new device profile.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Device profiles",
                content = @Content(
                    mediaType = "application/json",
                    schema = @Schema(implementation = DeviceProfileAdto.class)
                )
            ),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token")
        }
    )
    public DeviceProfileAdto getTemplateProfile(@QueryParam("family") DeviceProfileFamily family) {
        // A missing family query parameter falls back to VB_400. The deprecated templateAs path
        // never passes null here because it substitutes VB first.
        if (family == null) {
            family = DeviceProfileFamily.VB_400;
        }
        // Builds an unsaved default profile with an empty name, taking the event category name
        // from the custom fields logic. Nothing is persisted, so the template is never marked as
        // family default.
        DeviceProfile profile = DeviceProfile.createDefault("", family, getLogic().customFieldsLogic().getEventCategory().getName());
        return createAdto(
            profile,
            false,
            true,
            getShowExternalAppConfig(),
            getAllowedActions(family),
            getAllowedConfigurations(profile)
        );
    }

    // The posted profile body is ignored and only the family is used, defaulting to VB instead of
    // the VB_400 default of getTemplateProfile.
    @Deprecated
    @Path("/templateAs")
    @Hidden
    @POST
    public DeviceProfileAdto getTemplateAs(DeviceProfileAdto profileAdto, @QueryParam("family") DeviceProfileFamily family) {
        //return a template with new default settings
        return getTemplateProfile(family == null ? DeviceProfileFamily.VB : family);
    }

    @Path("/reorder")
    @POST
    @PssPermissionRequired(PssPermission.DEVICE_PROFILES_EDIT)
    @Description("Reorder device profile list.")
    @Operation(
        summary = "Reorder device profile list.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Device profiles",
                content = @Content(
                    mediaType = "application/json",
                    array = @ArraySchema(schema = @Schema(implementation = DeviceProfileAdto.class))
                )
            ),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token")
        }
    )
    public void reorderProfiles(List<DeviceProfileNameAdto> profileOrder) {
        // Renumbers profiles across all families in a single transaction, using the same outer
        // context as the other write endpoints.
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
            List<DeviceProfile> changed = new ArrayList<>();
            // Priorities are handed out consecutively from 1. The counter only advances when a
            // requested profile is found, so unknown ids leave no gaps.
            int priority = 1;

            // Indexing by id lets each profile be claimed once; removing it from the map also
            // marks it as already placed.
            HashMap<Long, DeviceProfile> profilesById = new HashMap<>();
            for (DeviceProfile profile : ctxt.db.deviceProfiles.findAll()) {
                profilesById.put(profile.getId(), profile);
            }

            for (DeviceProfileNameAdto adto : profileOrder) {
                // Worked example: with stored ids 1 to 4 and a request of [3, 1, 9, 3], id 3 gets
                // priority 1 and id 1 gets priority 2. Id 9 is unknown and the second 3 was
                // already removed, so both are skipped. Short-circuit evaluation keeps priority++
                // from running when dp is null.
                DeviceProfile dp = profilesById.remove(Long.valueOf(adto.id));
                // Only profiles for which updatePriority returns true are collected for the change
                // notification.
                if (dp != null && dp.updatePriority(priority++)) {
                    changed.add(dp);
                }
            }

            // Profiles the client did not list are appended after the listed ones, in HashMap
            // iteration order, which is not tied to their previous priority. In the example, ids 2
            // and 4 receive priorities 3 and 4 in whatever order the map yields them.
            for (DeviceProfile profile : profilesById.values()) {
                if (profile.updatePriority(priority++)) {
                    changed.add(profile);
                }
            }

            // Commit comes before the notification in each write endpoint here, so an exception
            // before commit means no notification goes out.
            ctxt.commit();
            // Each profile appears in changed at most once. This matters because
            // fireConfigurationChanged builds a map keyed by id, and Collectors.toMap throws on
            // duplicate keys.
            fireConfigurationChanged(changed);
        }
    }

    @Path("/{profileId:\\d+}")
    @PUT
    @PssPermissionRequired(PssPermission.DEVICE_PROFILES_EDIT)
    @Description("Edit the specified device profile.")
    @Operation(
        summary = "Edit the device profile specified by profileId path parameter.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Device profiles",
                content = @Content(
                    mediaType = "application/json",
                    schema = @Schema(implementation = DeviceProfileAdto.class)
                )
            ),
            @ApiResponse(responseCode = "400", description = "Invalid request data eg. missing data or duplicate name."),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
            @ApiResponse(responseCode = "404", description = "Device profile does not exist")
        }
    )
    public DeviceProfileAdto updateProfile(
        @PathParam("profileId") long profileId,
        DeviceProfileAdto profileAdto
    ) {
        // A missing body is rejected before any database context is opened.
        if (profileAdto == null) {
            throw badRequest("No configuration");
        }

        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
            DeviceProfile profile = ctxt.db.deviceProfiles.get(profileId);
            if (profile == null || profile.isDeleted()) {
                // A missing or soft-deleted profile yields a bare 404 status.
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }

            // Names must be unique within the family named in the request body. A stored profile
            // with the same name is exempt only when its id equals the id carried in the body.
            for (DeviceProfile p : ctxt.db.deviceProfiles.getProfilesByFamily(profileAdto.family)) {
                if (p.getName().equals(profileAdto.name) && !p.getId().equals(profileAdto.id)) {
                    // Carries a message key rather than literal text, like the other
                    // PssWebApplicationException throws in this class.
                    throw new PssWebApplicationException("settingsGroupDeviceProfileNameDuplicateError");
                }
            }

            // The clone snapshots the state before the edit, because updateProfileFromAdto changes
            // profile in place. auditDifference then compares the snapshot with the result.
            DeviceProfile currentProfile = profile.clone();
            // Validation failures throw from here before auditing and before commit, so
            // try-with-resources closes the context without committing anything.
            updateProfileFromAdto(profile, profileAdto);
            getLogic().auditLogic().auditDifference(
                currentProfile,
                profile,
                getAuditSession(),
                AuditEntry.EventType.DEVICE_PROFILE_UPDATED
            );
            // The response DTO is built from the updated entity before commit, with its passwords
            // masked by createAdto.
            DeviceProfileAdto result = createAdto(
                profile,
                ctxt.db.deviceProfiles.isFamilyDefault(profile),
                true,
                getShowExternalAppConfig(),
                getAllowedActions(profile.getFamily()),
                getAllowedConfigurations(profile)
            );
            ctxt.commit();
            fireConfigurationChanged(List.of(profile));
            return result;
        }
    }

    @Path("/{profileId:\\d+}")
    @DELETE
    @PssPermissionRequired(PssPermission.DEVICE_PROFILES_EDIT)
    @Description("Delete the specified device profile.")
    @Operation(
        summary = "Delete the device profile specified by profileId path parameter.",
        responses = {
            @ApiResponse(responseCode = "200", description = "Device profiles"),
            @ApiResponse(responseCode = "400", description = "Invalid request eg. trying to delete a default device profile."),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token"),
            @ApiResponse(responseCode = "404", description = "Device profile does not exist")
        }
    )
    public void deleteProfile(@PathParam("profileId") long profileId) {
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
            DeviceProfile profile = ctxt.db.deviceProfiles.get(profileId);
            if (profile == null || profile.isDeleted()) {
                throw notFound();
            }

            // The family default profile cannot be deleted; the caller receives 400.
            if (ctxt.db.deviceProfiles.isFamilyDefault(profile)) {
                throw badRequest("Cannot delete the family default profile");
            }

            // Deletion is soft: the row stays, gets a new global version and a deletion timestamp,
            // and later reads treat it as absent through isDeleted().
            profile.incrementGlobalVersion();
            profile.setDeletionTimeStamp(new Date());
            // Deletes are logged through AuditLogger from the DEVICE_PROFILE_DELETED template,
            // with the profile name as parameter, and not through auditDifference.
            auditLogger.log(
                new AuditEntryBuilder().withAuditSession(getAuditSession()),
                AuditTemplateType.DEVICE_PROFILE_DELETED,
                profile.getName()
            );
            ctxt.commit();
            // The soft-deleted entity is passed to the notification just as an edited one would
            // be.
            fireConfigurationChanged(List.of(profile));
        }
    }

    @POST
    @PssPermissionRequired(PssPermission.DEVICE_PROFILES_EDIT)
    @Description("Create a new device profile.")
    @Operation(
        summary = "Create a new device profile from the provided request data.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Device profiles",
                content = @Content(
                    mediaType = "application/json",
                    schema = @Schema(implementation = DeviceProfileAdto.class)
                )
            ),
            @ApiResponse(responseCode = "400", description = "Invalid request eg. missing data, missing or duplicate name."),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token")
        }
    )
    public DeviceProfileAdto createProfile(DeviceProfileAdto profileAdto) {
        // Unlike updateProfile, a null body here gives a bare 400 status with no message.
        if (profileAdto == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
            // The family is set before updateProfileFromAdto, so the
            // getAllowedConfigurations(profile) call made during validation sees a profile that
            // already carries the requested family.
            DeviceProfile profile = new DeviceProfile();
            profile.setFamily(profileAdto.family);
            List<DeviceProfile> otherProfiles = ctxt.db.deviceProfiles.getProfilesByFamily(profileAdto.family);
            // New profiles go to the end of their family, one above the highest existing priority.
            // With existing priorities 1, 4 and 2 the result is 5; with no profiles in the family
            // it stays 1.
            int priority = 1;
            for (DeviceProfile p : otherProfiles) {
                // The duplicate-name check has no id to exempt, so any same-named profile returned
                // for the family rejects the request.
                if (p.getName().equals(profileAdto.name)) {
                    throw new PssWebApplicationException("settingsGroupDeviceProfileNameDuplicateError");
                }
                priority = Math.max(priority, p.getPriority() + 1);
            }

            updateProfileFromAdto(profile, profileAdto);
            // Priority is set after updateProfileFromAdto, which only touches family, name,
            // configuration, version and FIPS state.
            profile.setPriority(priority);
            // Passing null as the previous state records the profile under DEVICE_PROFILE_CREATED
            // as newly created.
            getLogic()
                .auditLogic()
                .auditDifference(null, profile, getAuditSession(), AuditEntry.EventType.DEVICE_PROFILE_CREATED);
            // Save comes before commit and before the notification, which keys profiles by
            // getId().
            ctxt.db.deviceProfiles.save(profile);
            ctxt.commit();
            fireConfigurationChanged(List.of(profile));
            // the new profiles will only be default for the family if they were first
            return createAdto(
                profile,
                otherProfiles.isEmpty(),
                true,
                getShowExternalAppConfig(),
                getAllowedActions(profile.getFamily()),
                getAllowedConfigurations(profile)
            );
        }
    }

    @GET
    @PssPermissionRequired({ PssPermission.DEVICE_PROFILES_VIEW, PssPermission.ROLES_EDIT })
    @Description("Get list of all device profiles.")
    @Operation(
        summary = "Get list of all device profiles.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Device profiles",
                content = @Content(
                    mediaType = "application/json",
                    array = @ArraySchema(schema = @Schema(implementation = DeviceProfileAdto.class))
                )
            ),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token")
        }
    )
    public List<DeviceProfileAdto> getProfileList() {
        // Read-only listing; each entry is a summary DTO without detail or external-app settings.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // The first profile listed for each family is marked as the default
            Set<DeviceProfileFamily> defaults = new HashSet<>();
            ArrayList<DeviceProfileAdto> result = new ArrayList<>();
            for (DeviceProfile profile : ctxt.db.deviceProfiles.findAll()) {
                DeviceProfileAdto adto = createAdto(
                    profile,
                    !defaults.contains(profile.getFamily()),
                    false,
                    false,
                    getAllowedActions(profile.getFamily()),
                    getAllowedConfigurations(profile)
                );
                result.add(adto);
                // The family is recorded after its first profile is converted, so later profiles
                // of that family get false.
                defaults.add(profile.getFamily());
            }
            return result;
        }
    }

    @Path("/{profileId:\\d+}/export")
    @Produces("application/octet-stream")
    @PssPermissionRequired(PssPermission.DEVICE_PROFILE_EXPORT)
    @GET
    @Operation(
        summary = "Export a specific device profile as a JSON file.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Device profiles",
                content = @Content(mediaType = "application/octet-stream")
            ),
            @ApiResponse(responseCode = "400", description = "Invalid request eg. no target profile specified"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token")
        }
    )
    public Response exportProfile(@PathParam("profileId") final long profileId) {
        // The entity is fetched in a short read-only context. The file is built after that context
        // closes, using the profile object already loaded.
        DeviceProfile profile;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            profile = ctxt.db.deviceProfiles.get(profileId);
        }

        if (profile == null || profile.isDeleted()) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }

        // The timestamp suffix is hours, minutes and seconds followed by day, month and four-digit
        // year.
        DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
        Date date = new Date();

        // Spaces become hyphens and the name is lower-cased in the client's locale before
        // StringUtil.toSafeFileName runs. A profile named Night Shift becomes night-shift before
        // that final step.
        String profileName = StringUtil.toSafeFileName(
            profile.getName().replace(' ', '-').toLowerCase(getClientBundle().getLocale())
        );

        // File names follow the shape device-profile-<name>-<time>-<date>.json.
        final String fileName = "device-profile-" + profileName + "-" + dateFormat.format(date) + ".json";
        // DeviceProfileExportAdto wraps the profile in the export format that importProfile reads
        // back.
        final DeviceProfileExportAdto adto = new DeviceProfileExportAdto(profile);
        // The pretty-printed Gson output is encoded as UTF-8 bytes for the octet-stream download.
        final byte[] data = StringUtil.toUtf8(
            MetadataGsonBuilder.createPrettyWebApiGson(true).toJson(adto)
        );

        // The inherited helper builds the download response and audits DEVICE_PROFILE_EXPORTED
        // with the profile name and the file name as parameters.
        return createFileDownloadResponseWithAuditTemplateAndParams(
            data,
            fileName,
            AuditTemplateType.DEVICE_PROFILE_EXPORTED,
            profile.getName(),
            fileName
        );
    }

    @Path("import")
    @POST
    @Description(
        "Parse and validate an exported device profile JSON payload, then return a normalized profile object " +
        "that can be submitted to the create profile endpoint. This endpoint does not save changes."
    )
    @Operation(
        summary = "Parse and validate an exported device profile for creation.",
        responses = {
            @ApiResponse(
                responseCode = "200",
                description = "Device profiles",
                content = @Content(
                    mediaType = "application/json",
                    schema = @Schema(implementation = DeviceProfileAdto.class)
                )
            ),
            @ApiResponse(responseCode = "400", description = "Invalid request data"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token")
        }
    )
    public DeviceProfileAdto importProfile(JsonObject json) {
        // Import profile to return the JSON without storing the result in the server
        try {
            // The non-pretty web API Gson maps the raw body onto the export DTO; members the DTO
            // does not declare are ignored by Gson.
            final DeviceProfileExportAdto exportAdto = MetadataGsonBuilder
                .createWebApiGson(false)
                .fromJson(json, DeviceProfileExportAdto.class);
            // A plain Exception here is caught below and turned into the generic import-format
            // error.
            if (exportAdto == null) {
                throw new Exception("No JSON object inside imported device profile");
            }

            // family is null either when the key is absent or when Gson cannot match its value to
            // a DeviceProfileFamily constant.
            DeviceProfileFamily family = exportAdto.family;
            // importPurpose distinguishes three formats. The IMPORT_PURPOSE_PRE_15_2 marker, or no
            // marker together with a family, selects the older layout. The IMPORT_PURPOSE marker
            // selects the versioned layout. Anything else, including no marker and no family, is
            // rejected as an unknown format.
            if (
                StringUtil.areEqual(exportAdto.importPurpose, DeviceProfileExportAdto.IMPORT_PURPOSE_PRE_15_2) ||
                (exportAdto.importPurpose == null && family != null)
            ) {
                // older export format: the configuration is the top-level object
                if (exportAdto.configuration == null && family != null) {
                    // Rebuilds the nested configuration shape from the flat older document. The
                    // override blocks are lifted from the top level, and a copy of the whole
                    // document sits under the family name key.
                    JsonObject configObject = new JsonObject();
                    // json.get returns null for an absent key, and JsonObject.add stores a null
                    // value as JsonNull.
                    configObject.add("jsonOverrides", json.get("jsonOverrides"));
                    // The top-level settingOverrides member is stored under the key
                    // settingsOverrides.
                    configObject.add("settingsOverrides", json.get("settingOverrides"));
                    // deepCopy keeps the new configuration object separate from the request's
                    // JsonObject, which the lines above also read from.
                    configObject.add(family.name(), json.deepCopy());
                    exportAdto.configuration = configObject;
                }
            } else if (StringUtil.areEqual(exportAdto.importPurpose, DeviceProfileExportAdto.IMPORT_PURPOSE)) {
                // An export whose schema number is above the SCHEMA constant is rejected, and the
                // exporter's swVersion is passed on for the message. Equal or lower schema numbers
                // pass.
                if (exportAdto.schema > DeviceProfileExportAdto.SCHEMA) {
                    // newer release
                    throw new PssWebApplicationException(
                        "settingsGroupDeviceProfileImportProfileTooNewFailure",
                        exportAdto.swVersion
                    );
                }
            } else {
                // Also reached when importPurpose and family are both null, so a body with neither
                // is rejected here and not by the family checks below.
                throw new PssWebApplicationException("settingsGroupDeviceProfileImportFormatFailure");
            }

            // A null family only gets this far through the IMPORT_PURPOSE branch or the
            // IMPORT_PURPOSE_PRE_15_2 branch. Both messages end up as the generic format error
            // because plain Exceptions are wrapped below.
            if (family == null) {
                if (json.has("family")) {
                    throw new Exception("Unrecognized family inside imported device profile");
                } else {
                    throw new Exception("No family inside imported device profile");
                }
            }

            // Can only trigger for the IMPORT_PURPOSE format, since the older branch rebuilds a
            // missing configuration whenever the family is known.
            if (exportAdto.configuration == null) {
                throw new Exception("No configuration in profile");
            }

            // The result is a transient profile with no id, and no validation runs on it. That
            // happens in createProfile when the client submits the returned DTO.
            DeviceProfile dp = new DeviceProfile();
            dp.setName(exportAdto.name);
            dp.setFamily(family);
            dp.setParsedConfiguration(DeviceProfileConfiguration.fromObject(exportAdto.configuration));
            return createAdto(
                dp,
                false,
                true,
                getShowExternalAppConfig(),
                getAllowedActions(family),
                getAllowedConfigurations(dp)
            );
        } catch (PssWebApplicationException e) {
            // Errors that already carry a message key pass through unchanged, so the too-new and
            // format failures keep their specific keys.
            throw e;
        } catch (Throwable e) {
            // Any other failure, including Gson parse errors and the plain Exceptions above, is
            // logged and collapsed into the generic format error.
            LOG.error(e, "Error importing device profile");
            throw new PssWebApplicationException("settingsGroupDeviceProfileImportFormatFailure");
        }
    }

    // Entry point used by createProfile and updateProfile; validation is always on here.
    private void updateProfileFromAdto(DeviceProfile profile, DeviceProfileAdto adto) {
        updateProfileFromAdto(profile, adto, false);
    }

    // Order matters. The new configuration is parsed, then validated and cleaned against the
    // profile's still-unchanged parsed configuration, and only then written onto the profile.
    // Writing it earlier would make the old-versus-new comparisons see identical values and would
    // drop the stored hashes that the cleaners carry forward.
    private void updateProfileFromAdto(DeviceProfile profile, DeviceProfileAdto adto, boolean silent) {
        // This parsed object is the one stored at the end, so the password cleaners below rewrite
        // exactly what is saved.
        DeviceProfileConfiguration parsedConfiguration = DeviceProfileConfiguration.fromObject(adto.configuration);

        if (!silent) {
            // An empty name is rejected before any family-specific check.
            if (StringUtil.isEmpty(adto.name)) {
                throw badRequest("Invalid name");
            }

            // Allowed configurations are derived from the profile before its family and name are
            // overwritten below.
            DeviceProfileAllowedConfigurations allowedConfig = getAllowedConfigurations(profile);
            switch (adto.family) {
                case VB_400:
                case V500:
                case V200:
                    // The three families checked by the PSSX validator share it and pick their
                    // section of the parsed configuration by family.
                    validatePssxConfiguration(parsedConfiguration.getPssxConfiguration(adto.family), allowedConfig);
                    break;
                case VB:
                    validateVBConfiguration(parsedConfiguration.vb, allowedConfig);
                    break;
                case V700:
                    validateV700Configuration(parsedConfiguration.v700, profile);
                    // Validation runs before cleaning, so the password rules see the submitted
                    // value or the marker, not the hashes that cleaning produces.
                    cleanBwcConfig(parsedConfiguration.v700, profile.getParsedConfiguration().v700);
                    break;
                case M500:
                    validateM500Configuration(parsedConfiguration.m500, profile);
                    // Vehicle families carry only a user password, which is handled by
                    // cleanVehicleDeviceConfig.
                    cleanVehicleDeviceConfig(parsedConfiguration.m500, profile.getParsedConfiguration().m500);
                    break;
                case M500E:
                    validateM500EConfiguration(parsedConfiguration.m500e, profile);
                    cleanVehicleDeviceConfig(parsedConfiguration.m500e, profile.getParsedConfiguration().m500e);
                    break;
                case SVX:
                    validateSvxConfiguration(parsedConfiguration.svx, profile);
                    cleanBwcConfig(parsedConfiguration.svx, profile.getParsedConfiguration().svx);
                    break;
                default:
                    // other families have no extra validation
                    break;
            }
        }

        // Family and name are copied only after validation, so a rejected request leaves these
        // entity fields untouched.
        profile.setFamily(adto.family);
        profile.setName(adto.name);
        profile.setParsedConfiguration(parsedConfiguration);
        // Each accepted edit bumps the global version, as deleteProfile does for removals.
        profile.incrementGlobalVersion();
        // FIPS compliance is recomputed once the new configuration is in place on the profile.
        updateFipsCompliance(profile);
    }

    // Checked only when the value changed, so an existing out-of-range value can be resubmitted
    // untouched. A changed value must lie in 0 to 999999999 inclusive; -1 and 1000000000 fail.
    private void checkMaxMicContMuteLimitValid(
        DeviceProfileWgBwcCommonProperties newConfig,
        DeviceProfileWgBwcCommonProperties oldConfig
    ) {
        if (
            newConfig.maxMicContinuousMute != oldConfig.maxMicContinuousMute &&
            (newConfig.maxMicContinuousMute > 999999999 || newConfig.maxMicContinuousMute < 0)
        ) {
            throw badRequest("Invalid Max mic continuous mute limit");
        }
    }

    // Each rule fires only when an output is switched from on to off in this request while its
    // auto-stop flag or a non-zero delay remains. An output that was already off, or one being
    // turned on, is not checked.
    private void checkDelayAutoStopValidVehicle(
        DeviceProfileBaseVehicleConfigAdto newConfig,
        DeviceProfileBaseVehicleConfigAdto oldConfig
    ) {
        // Example: old autoOnLights true and new false with autoOnLightsDelay 5 throws; with delay
        // 0 and auto-stop false it passes.
        if (
            !newConfig.autoOnLights && oldConfig.autoOnLights && (newConfig.autoOnLightsAutoStop || (newConfig.autoOnLightsDelay != 0))
        ) {
            throw badRequest("Auto stop and delay functions are unavailable when the lights are disabled");
        }
        if (
            !newConfig.autoOnSiren && oldConfig.autoOnSiren && (newConfig.autoOnSirenAutoStop || (newConfig.autoOnSirenDelay != 0))
        ) {
            throw badRequest("Auto stop and delay functions are unavailable when the siren is disabled");
        }
        if (
            !newConfig.autoOnAux1 && oldConfig.autoOnAux1 && (newConfig.autoOnAux1AutoStop || (newConfig.autoOnAux1Delay != 0))
        ) {
            throw badRequest("Auto stop and delay functions are unavailable when the Auxiliary 1 is disabled");
        }
        if (
            !newConfig.autoOnAux2 && oldConfig.autoOnAux2 && (newConfig.autoOnAux2AutoStop || (newConfig.autoOnAux2Delay != 0))
        ) {
            throw badRequest("Auto stop and delay functions are unavailable when the Auxiliary 2 is disabled");
        }
    }

    // A profile without a stored V700 section is compared against a newly constructed
    // DeviceProfileV700ConfigAdto, so only values that differ from that object count as changes.
    private void validateV700Configuration(DeviceProfileV700ConfigAdto newConfig, DeviceProfile profile) {
        DeviceProfileV700ConfigAdto oldConfig = profile.getParsedConfiguration().v700;
        if (oldConfig == null) {
            oldConfig = new DeviceProfileV700ConfigAdto();
        }
        // Locale validity depends on the family, hence the explicit V700 constant.
        validateLocale(newConfig.locale, DeviceProfileFamily.V700);
        validateRATFConfiguration(newConfig, oldConfig);
        checkMaxMicContMuteLimitValid(newConfig, oldConfig);
        // The password checks see the submitted values here; cleanBwcConfig hashes them only
        // afterwards.
        validateIntegrationPasswords(newConfig);
    }

    // Follows the V700 pattern and adds the PAR timing limits and the SVX programmable-button
    // rules.
    private void validateSvxConfiguration(DeviceProfileSvxConfigAdto newConfig, DeviceProfile profile) {
        DeviceProfileSvxConfigAdto oldConfig = profile.getParsedConfiguration().svx;
        if (oldConfig == null) {
            oldConfig = new DeviceProfileSvxConfigAdto();
        }
        validateLocale(newConfig.locale, DeviceProfileFamily.SVX);
        validateRATFConfiguration(newConfig, oldConfig);
        checkMaxMicContMuteLimitValid(newConfig, oldConfig);
        validateParConfiguration(newConfig, oldConfig);
        validateSvxProgrammableButtons(newConfig);
        validateIntegrationPasswords(newConfig);
    }

    // M500 runs no integration password check here; its user password only passes through
    // cleanVehicleDeviceConfig.
    private void validateM500Configuration(DeviceProfileM500ConfigAdto newConfig, DeviceProfile profile) {
        DeviceProfileM500ConfigAdto oldConfig = profile.getParsedConfiguration().m500;
        if (oldConfig == null) {
            oldConfig = new DeviceProfileM500ConfigAdto();
        }
        validateLocale(newConfig.locale, DeviceProfileFamily.M500);
        validateRATFConfiguration(newConfig, oldConfig);
        checkDelayAutoStopValidVehicle(newConfig, oldConfig);
    }

    // The no-change marker means the client left the stored hash alone, so only newly typed
    // passwords go to SmartControlPasswordValidator.
    private void validateIntegrationPasswords(DeviceProfileWgBwcCommonProperties newConfig) {
        if (!newConfig.scAdminPassword.equals("-(noChange)-")) {
            validatePassword(newConfig.scAdminPassword);
        }
        if (!newConfig.scMobileAdminPassword.equals("-(noChange)-")) {
            validatePassword(newConfig.scMobileAdminPassword);
        }
    }

    private void validatePassword(String password) {
        if (!SmartControlPasswordValidator.validatePassword(password)) {
            throw new PssWebApplicationException("deviceProfileWGIntegrationsPasswordValidationPopover");
        }
    }

    // A null locale is rejected outright; otherwise DeviceProfileLocaleProvider decides per
    // family. The family name is passed as a parameter of the error.
    private void validateLocale(String locale, DeviceProfileFamily family) {
        if (locale == null || !DeviceProfileLocaleProvider.isValidLocale(locale, family)) {
            throw new PssWebApplicationException("deviceProfileInvalidLocale", family.name());
        }
    }

    // Applies the shared vehicle auto-stop rules and then the extra Aux 3 rule that only M500E
    // has.
    private void validateM500EConfiguration(DeviceProfileM500EConfigAdto newConfig, DeviceProfile profile) {
        DeviceProfileM500EConfigAdto oldConfig = profile.getParsedConfiguration().m500e;
        if (oldConfig == null) {
            oldConfig = new DeviceProfileM500EConfigAdto();
        }
        validateLocale(newConfig.locale, DeviceProfileFamily.M500E);
        validateRATFConfiguration(newConfig, oldConfig);
        checkDelayAutoStopValidVehicle(newConfig, oldConfig);
        checkDelayAutoStopValidM500E(newConfig, oldConfig);
    }

    // Same on-to-off rule as checkDelayAutoStopValidVehicle, applied to the third auxiliary
    // output; static because it uses no instance state.
    private static void checkDelayAutoStopValidM500E(
        DeviceProfileM500EConfigAdto newConfig,
        DeviceProfileM500EConfigAdto oldConfig
    ) {
        if (
            !newConfig.autoOnAux3 && oldConfig.autoOnAux3 && (newConfig.autoOnAux3AutoStop || (newConfig.autoOnAux3Delay != 0))
        ) {
            throw badRequest("Auto stop and delay functions are unavailable when the Auxiliary 3 is disabled");
        }
    }

    // Working-mode rules run before the per-button checks, so a mode conflict is reported first.
    // Other working modes only get the per-button checks.
    private void validateSvxProgrammableButtons(DeviceProfileSvxConfigAdto newConfig) {
        if (newConfig.workingMode == DeviceProfileSvxConfigAdto.DeviceProfileWorkingMode.APX_RSP_ONLY) {
            validateApxRspOnlyMode(newConfig);
        } else if (newConfig.workingMode == DeviceProfileSvxConfigAdto.DeviceProfileWorkingMode.BODY_CAMERA_ONLY) {
            validateBodyCameraOnlyMode(newConfig);
        }

        // A missing button configuration or button list skips the loop without error.
        if (
            newConfig.programmableButtonsConfiguration != null &&
            newConfig.programmableButtonsConfiguration.programmableButtonsList != null
        ) {
            for (DeviceProfileSvxConfigAdto.DeviceProfileButtonAssignment button : newConfig.programmableButtonsConfiguration.programmableButtonsList) {
                validateButtonPressFunctions(button);
            }
        }
    }

    // Every button with an operation mode must keep its short press at NONE. Its long press must
    // then match the mode: RADIO_USE_ONLY needs NONE, MOMENTARY_MUTE needs MUTE and
    // VIDEO_RECORDING needs RECORDING. A MOMENTARY_MUTE button with long press RECORDING is
    // rejected.
    private void validateButtonPressFunctions(DeviceProfileSvxConfigAdto.DeviceProfileButtonAssignment button) {
        if (button.operationMode == null) {
            // no operation mode assigned, nothing to validate
            return;
        }
        if (button.shortPressFunction != DeviceProfileSvxConfigAdto.ProgrammableButtonFunction.NONE) {
            throw badRequest("Short press function must be NONE for " + button.name);
        }

        switch (button.operationMode) {
            case RADIO_USE_ONLY:
                validateLongPressFunction(button, DeviceProfileSvxConfigAdto.ProgrammableButtonFunction.NONE, "Radio use only");
                break;
            case MOMENTARY_MUTE:
                validateLongPressFunction(button, DeviceProfileSvxConfigAdto.ProgrammableButtonFunction.MUTE, "Momentary mute");
                break;
            case VIDEO_RECORDING:
                validateLongPressFunction(button, DeviceProfileSvxConfigAdto.ProgrammableButtonFunction.RECORDING, "Video recording");
                break;
            // Any other operation mode constant is refused, so a new mode needs its own case here.
            default: {
                throw badRequest("Unknown operation mode for " + button.name);
            }
        }
    }

    private void validateLongPressFunction(
        DeviceProfileSvxConfigAdto.DeviceProfileButtonAssignment button,
        DeviceProfileSvxConfigAdto.ProgrammableButtonFunction expectedLongPress,
        String operationModeName
    ) {
        if (button.longPressFunction != expectedLongPress) {
            throw badRequest(
                "Long press function must be " +
                expectedLongPress +
                " when " +
                operationModeName +
                " is selected for " +
                button.name
            );
        }
    }

    // Builds the shared 400 used by the APX_RSP_ONLY checks without throwing it; callers throw the
    // result.
    private WebApplicationException svxRemoteSpeakerMicrophoneBadRequest(String settingName) {
        return badRequest(
            settingName + " must match default values when Operating Mode is set to APX Remote Speaker Microphone only"
        );
    }

    // The sub-checks run in a fixed order and the first violation wins. Defaults come from
    // DeviceProfileSvxConfigAdto.getDefault() once per call.
    private void validateApxRspOnlyMode(DeviceProfileSvxConfigAdto newConfig) {
        DeviceProfileSvxConfigAdto defaultConfig = DeviceProfileSvxConfigAdto.getDefault();

        validateDeviceSettings(newConfig);
        validateSmartControlSettings(newConfig);
        validateRecordingSettings(newConfig, defaultConfig);
        validateNetworkSettings(newConfig, defaultConfig);
    }

    // In BODY_CAMERA_ONLY mode, radio integration must be off and no button may use
    // RADIO_USE_ONLY; other button modes are allowed.
    private void validateBodyCameraOnlyMode(DeviceProfileSvxConfigAdto newConfig) {
        if (newConfig.apxRadioIntegration) {
            throw badRequest(
                "APX radio integration must be disabled when Operating Mode is set to Body Camera only"
            );
        }

        if (
            newConfig.programmableButtonsConfiguration != null &&
            newConfig.programmableButtonsConfiguration.programmableButtonsList != null
        ) {
            for (DeviceProfileSvxConfigAdto.DeviceProfileButtonAssignment button : newConfig.programmableButtonsConfiguration.programmableButtonsList) {
                if (button.operationMode == DeviceProfileSvxConfigAdto.ProgrammableButtonOperationMode.RADIO_USE_ONLY) {
                    throw badRequest(
                        "Radio use only must be disabled for all programmable buttons when Operating Mode is set to Body Camera only"
                    );
                }
            }
        }
    }

    // Requires GPS to be forced off and, the reverse of body-camera mode, every button to use
    // RADIO_USE_ONLY. A button with a null operation mode also fails this test.
    private void validateDeviceSettings(DeviceProfileSvxConfigAdto newConfig) {
        if (!newConfig.gpsForceOff) {
            throw svxRemoteSpeakerMicrophoneBadRequest("GPS");
        }

        if (
            newConfig.programmableButtonsConfiguration != null &&
            newConfig.programmableButtonsConfiguration.programmableButtonsList != null
        ) {
            for (DeviceProfileSvxConfigAdto.DeviceProfileButtonAssignment button : newConfig.programmableButtonsConfiguration.programmableButtonsList) {
                if (button.operationMode != DeviceProfileSvxConfigAdto.ProgrammableButtonOperationMode.RADIO_USE_ONLY) {
                    throw badRequest(
                        "Radio use only must be enabled for all programmable buttons when Operating Mode is set to APX Remote Speaker Microphone only"
                    );
                }
            }
        }
    }

    // All four integration and security switches must be off whatever the defaults are.
    private void validateSmartControlSettings(DeviceProfileSvxConfigAdto newConfig) {
        if (newConfig.apxRadioIntegration) {
            throw svxRemoteSpeakerMicrophoneBadRequest("APX radio integration");
        }
        if (newConfig.smartControlEnabled) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Smart Control integration");
        }
        if (newConfig.scSecurityEnabled) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Smart Control PC Security settings");
        }
        if (newConfig.scMobileSecurityEnabled) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Smart Control Mobile security settings");
        }
    }

    // Most recording settings must equal the defaults; the primary microphone mute switch is
    // checked differently, below.
    private void validateRecordingSettings(
        DeviceProfileSvxConfigAdto newConfig,
        DeviceProfileSvxConfigAdto defaultConfig
    ) {
        if (newConfig.cameraStartConfirmation != defaultConfig.cameraStartConfirmation) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Camera start confirmation");
        }
        if (newConfig.cameraStopButtonHoldSecs != defaultConfig.cameraStopButtonHoldSecs) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Camera stop button hold duration");
        }
        if (newConfig.cameraStartButtonHoldSecs != defaultConfig.cameraStartButtonHoldSecs) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Camera start button hold duration");
        }
        if (newConfig.primaryMicMode != defaultConfig.primaryMicMode) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Primary microphone mode");
        }
        if (newConfig.allowPrimaryMicContinuousMute != defaultConfig.allowPrimaryMicContinuousMute) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Primary microphone continuous mute settings");
        }
        // Compared against false, not against the default value.
        if (newConfig.allowPrimaryMicMute) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Primary microphone mute settings");
        }
        if (newConfig.maxMicContinuousMute != defaultConfig.maxMicContinuousMute) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Maximum microphone continuous mute duration");
        }
        if (newConfig.mutePeriodicAlert != defaultConfig.mutePeriodicAlert) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Mute periodic alert settings");
        }
        if (newConfig.allowBookmarks != defaultConfig.allowBookmarks) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Bookmark settings");
        }
        if (newConfig.allowSnapshots != defaultConfig.allowSnapshots) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Snapshot settings");
        }
        if (newConfig.preEventRecording != defaultConfig.preEventRecording) {
            throw svxRemoteSpeakerMicrophoneBadRequest("Pre-event recording");
        }
    }

    // The four WiFi settings checked here must match the defaults.
    private void validateNetworkSettings(
        DeviceProfileSvxConfigAdto newConfig,
        DeviceProfileSvxConfigAdto defaultConfig
    ) {
        if (newConfig.wifiEnableLocationReporting != defaultConfig.wifiEnableLocationReporting) {
            throw svxRemoteSpeakerMicrophoneBadRequest("WiFi location reporting");
        }
        if (newConfig.wifiEnableStreaming != defaultConfig.wifiEnableStreaming) {
            throw svxRemoteSpeakerMicrophoneBadRequest("WiFi streaming");
        }
        if (newConfig.wifiEnableUploadMode != defaultConfig.wifiEnableUploadMode) {
            throw svxRemoteSpeakerMicrophoneBadRequest("WiFi upload mode");
        }
        if (newConfig.wifiUploadEventType != defaultConfig.wifiUploadEventType) {
            throw svxRemoteSpeakerMicrophoneBadRequest("WiFi upload event type");
        }
    }

    // Used for the V700, SVX, M500 and M500E families. Changing any of the three RATF fields
    // requires EDIT_RATF_SETTINGS; resubmitting the existing values is allowed without it.
    private void validateRATFConfiguration(DeviceProfileWgConfigAdto newConfig, DeviceProfileWgConfigAdto oldConfig) {
        // ObjectUtil.areEqual compares the two values, so equal settings count as unchanged.
        boolean RATFCameraChangesExist = !ObjectUtil.areEqual(newConfig.cameraRatf, oldConfig.cameraRatf);
        boolean RATFCameraBufferChangesExist = !ObjectUtil.areEqual(
            newConfig.cameraRatfRetentionPolicy,
            oldConfig.cameraRatfRetentionPolicy
        );
        boolean RATFCameraBufferDaysChangesExist = !ObjectUtil.areEqual(
            newConfig.cameraRatfRetentionPolicyTimeWindowDays,
            oldConfig.cameraRatfRetentionPolicyTimeWindowDays
        );

        if (
            !hasPermission(PssPermission.EDIT_RATF_SETTINGS) &&
            (RATFCameraChangesExist || RATFCameraBufferChangesExist || RATFCameraBufferDaysChangesExist)
        ) {
            throw badRequest("Missing permissions to update Record-After-The-Fact settings.");
        }
    }

    // Limits apply only when a value changed. parUndockDelayMs allows 0 to 7200000 ms, up to two
    // hours; parBeaconTimeoutMs allows 0 to 86400000 ms, up to 24 hours.
    private static void validateParConfiguration(DeviceProfileSvxConfigAdto newConfig, DeviceProfileSvxConfigAdto oldConfig) {
        if (
            newConfig.parUndockDelayMs != oldConfig.parUndockDelayMs &&
            (newConfig.parUndockDelayMs > 7200000 || newConfig.parUndockDelayMs < 0)
        ) {
            throw badRequest("Invalid Suppress PAR after undocking");
        }

        if (
            newConfig.parBeaconTimeoutMs != oldConfig.parBeaconTimeoutMs &&
            (newConfig.parBeaconTimeoutMs > 86400000 || newConfig.parBeaconTimeoutMs < 0)
        ) {
            throw badRequest("Invalid PAR beacon timeout");
        }
    }

    // Overwrites the submitted admin and mobile admin passwords with their legacy and V2 hashes,
    // carrying the current hashes over when the marker was sent. currentConfig is null when the
    // profile has no stored section for this family, as on create.
    private void cleanBwcConfig(DeviceProfileWgBwcCommonProperties newConfig, DeviceProfileWgBwcCommonProperties currentConfig) {
        final PasswordHashes adminPasswords = handleProfilePasswords(
            newConfig.scAdminPassword,
            currentConfig != null ? currentConfig.scAdminPassword : null,
            currentConfig != null ? currentConfig.scAdminPasswordV2 : null
        );
        newConfig.scAdminPassword = adminPasswords.legacyHash();
        newConfig.scAdminPasswordV2 = adminPasswords.v2Hash();

        final PasswordHashes mobileAdminPasswords = handleProfilePasswords(
            newConfig.scMobileAdminPassword,
            currentConfig != null ? currentConfig.scMobileAdminPassword : null,
            currentConfig != null ? currentConfig.scMobileAdminPasswordV2 : null
        );
        newConfig.scMobileAdminPassword = mobileAdminPasswords.legacyHash();
        newConfig.scMobileAdminPasswordV2 = mobileAdminPasswords.v2Hash();
    }

    // Vehicle counterpart of cleanBwcConfig, with a single user password pair.
    private void cleanVehicleDeviceConfig(
        DeviceProfileBaseVehicleConfigAdto newConfig,
        DeviceProfileBaseVehicleConfigAdto currentConfig
    ) {
        final PasswordHashes userPasswords = handleProfilePasswords(
            newConfig.scUserPassword,
            currentConfig != null ? currentConfig.scUserPassword : null,
            currentConfig != null ? currentConfig.scUserPasswordV2 : null
        );
        newConfig.scUserPassword = userPasswords.legacyHash();
        newConfig.scUserPasswordV2 = userPasswords.v2Hash();
    }

    // Three outcomes. The marker keeps the stored pair, using empty strings where nothing was
    // stored. An empty password clears both hashes. Anything else is hashed once with each
    // WgPasswordUtil method. On create with the marker and no current config, the result is two
    // empty strings.
    private PasswordHashes handleProfilePasswords(
        String newPassword,
        String currentLegacyPassword,
        String currentV2Password
    ) {
        if (StringUtil.areEqual(newPassword, "-(noChange)-")) {
            return new PasswordHashes(
                currentLegacyPassword != null ? currentLegacyPassword : "",
                currentV2Password != null ? currentV2Password : ""
            );
        }
        if (StringUtil.isEmpty(newPassword)) {
            return new PasswordHashes("", "");
        }
        try {
            return new PasswordHashes(
                WgPasswordUtil.md5Hash(newPassword),
                WgPasswordUtil.pbkdf2Hash(newPassword)
            );
        } catch (PasswordStorage.HashFailedException e) {
            // A hashing failure aborts the request with a message key; the profile has not been
            // changed yet because setParsedConfiguration runs only after cleaning.
            throw new PssWebApplicationException("errorDeviceProfilePasswordHash");
        }
    }

    // Pairs the legacy hash with the V2 hash, so each caller writes both fields together.
    private record PasswordHashes(String legacyHash, String v2Hash) {}

    // The checks form an else-if chain, so only the first failure is reported, and the mobile app
    // checks run only when everything before them passes. Pre- and post-record limits come from
    // the allowed configurations, not from constants.
    private void validatePssxConfiguration(
        PssxDeviceProfileConfiguration pssxConfig,
        DeviceProfileAllowedConfigurations allowedConfigurations
    ) {
        // Both bounds are inclusive: 0 and 7200 pass, 7201 fails.
        if (pssxConfig.alarmWhileRecordingPeriod < 0 || pssxConfig.alarmWhileRecordingPeriod > 7200) {
            throw badRequest("Invalid alarm while recording period");
        } else if (
            pssxConfig.prerecordSeconds < 0 ||
            pssxConfig.prerecordSeconds > allowedConfigurations.configParameters.maxPrerecordSecs
        ) {
            throw badRequest("Invalid prerecord time");
        } else if (
            pssxConfig.postrecordSeconds < 0 ||
            pssxConfig.postrecordSeconds > allowedConfigurations.configParameters.maxPostrecordSecs
        ) {
            throw badRequest("Invalid postrecord time");
        } else if (pssxConfig.frameRate != 30 && pssxConfig.frameRate != 25) {
            throw badRequest("Invalid frame rate");
        } else if (pssxConfig.videoResolution == null) {
            throw badRequest("Invalid video resolution");
        } else if (pssxConfig.parSensitivityRangeRssi < -120 || pssxConfig.parSensitivityRangeRssi > -40) {
            throw new WebApplicationException(
                Response.status(Response.Status.BAD_REQUEST).entity("Invalid PAR sensitivity range").build()
            );
        } else if (
            pssxConfig.mobileNetworkConnection == GsmPowerBehaviour.MANUAL &&
            !pssxConfig.hasGestureIntent(
                GestureIntent.START_MOBILE_NETWORK,
                GestureIntent.STOP_MOBILE_NETWORK,
                GestureIntent.TOGGLE_MOBILE_NETWORK
            )
        ) {
            throw new WebApplicationException(
                Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity(
                        "At least one gesture intent must be configured to control mobile network when manual control is selected"
                    )
                    .build()
            );
        } else if (pssxConfig.mobileAppEnabled != null) {
            // Reached only when mobileAppEnabled is not null and every earlier check passed.
            validatePssxMobileConfiguration(
                allowedConfigurations,
                pssxConfig.mobileAppEnabled,
                pssxConfig.companionAppConnectionMethod,
                pssxConfig.mobileAppAuthMode
            );
        }
    }

    // NONE needs no checks. Otherwise the app type must appear in the allowed options for this
    // profile and the connection method must be supported. An auth mode, when given, must also be
    // supported; a null auth mode is accepted.
    private void validatePssxMobileConfiguration(
        DeviceProfileAllowedConfigurations allowedConfigurations,
        MobileAppType mobileAppType,
        CompanionAppConnectionMethod connectionMethod,
        MobileAppAuthMode authMode
    ) {
        if (mobileAppType == MobileAppType.NONE) {
            return;
        }
        final MobileAppSupportAdto.MobileAppDeviceAppOptionsAdto mobileAppOptions = allowedConfigurations.mobileAppOptions.get(
            mobileAppType
        );
        if (mobileAppOptions == null) {
            throw badRequest("Device type does not support " + mobileAppType);
        }
        if (!mobileAppOptions.hasConnectionMethod(connectionMethod)) {
            throw badRequest("Mobile app " + mobileAppType + " does not support " + connectionMethod);
        }
        if (authMode != null && !mobileAppOptions.hasAuthMode(authMode)) {
            throw badRequest("Mobile app " + mobileAppType + " does not support " + authMode);
        }
    }

    // Narrower than the PSSX checks: VB has no postrecord, PAR, gesture or mobile app rules.
    private void validateVBConfiguration(
        VBDeviceProfileConfiguration config,
        DeviceProfileAllowedConfigurations allowedConfigurations
    ) {
        if (config.alarmWhileRecordingPeriod < 0 || config.alarmWhileRecordingPeriod > 7200) {
            throw badRequest("Invalid alarm while recording period");
        } else if (
            config.prerecordSeconds < 0 ||
            config.prerecordSeconds > allowedConfigurations.configParameters.maxPrerecordSecs
        ) {
            throw badRequest("Invalid prerecord time");
        } else if (config.frameRate != 30 && config.frameRate != 25) {
            throw badRequest("Invalid frame rate");
        } else if (config.videoResolution == null) {
            throw badRequest("Invalid video resolution");
        }
    }

    // Public and static, so the DTO can be built without an instance; the caller supplies the
    // default flag and the allowed actions and configurations. The stored configuration string is
    // parsed into a fresh object, so the masking below changes only the returned copy.
    public static DeviceProfileAdto createAdto(
        DeviceProfile profile,
        boolean isFamilyDefault,
        boolean includeDetail,
        boolean showExternalAppSettings,
        DeviceProfileAllowedActions allowedActions,
        DeviceProfileAllowedConfigurations allowedConfigurations
    ) {
        DeviceProfileConfiguration config = DeviceProfileConfiguration.fromString(profile.getConfiguration());

        // replace stored passwords with the no-change marker so they are never returned
        if (config.v700 != null) {
            // Both the legacy and V2 fields get the marker. When a client sends the DTO back
            // unchanged, handleProfilePasswords sees the marker and keeps the stored hashes.
            config.v700.scAdminPassword = "-(noChange)-";
            config.v700.scAdminPasswordV2 = "-(noChange)-";
            config.v700.scMobileAdminPassword = "-(noChange)-";
            config.v700.scMobileAdminPasswordV2 = "-(noChange)-";
        }
        if (config.svx != null) {
            config.svx.scAdminPassword = "-(noChange)-";
            config.svx.scAdminPasswordV2 = "-(noChange)-";
            config.svx.scMobileAdminPassword = "-(noChange)-";
            config.svx.scMobileAdminPasswordV2 = "-(noChange)-";
        }
        // Vehicle families carry only a user password pair.
        if (config.m500e != null) {
            config.m500e.scUserPassword = "-(noChange)-";
            config.m500e.scUserPasswordV2 = "-(noChange)-";
        }
        if (config.m500 != null) {
            config.m500.scUserPassword = "-(noChange)-";
            config.m500.scUserPasswordV2 = "-(noChange)-";
        }

        // includeDetail and showExternalAppSettings are forwarded to the DTO constructor, which
        // decides what to expose.
        return new DeviceProfileAdto(
            profile,
            config,
            isFamilyDefault,
            includeDetail,
            showExternalAppSettings,
            allowedActions,
            allowedConfigurations
        );
    }

    // Keyed by entity id. Callers pass each profile once, since Collectors.toMap throws
    // IllegalStateException on a repeated key.
    private void fireConfigurationChanged(Collection<DeviceProfile> updatedDeviceProfiles) {
        Map<Long, DeviceProfile> profilesMap = updatedDeviceProfiles
            .stream()
            .collect(Collectors.toMap(SerializableHibernateEntity::getId, dp -> dp));
        ConfigChangeInfo changes = new ConfigChangeInfo();
        // The flag and the map travel together in a new ConfigChangeInfo passed to the logic
        // layer.
        changes.deviceProfilesUpdated = true;
        changes.updatedDeviceProfiles = profilesMap;
        getLogic().fireConfigurationChanged(changes);
    }

    // Reads the current setting on each call; the detail endpoints pass it to createAdto.
    private boolean getShowExternalAppConfig() {
        return getLogic().getSettings().isExternalAppConfigEnabled();
    }

    private DeviceProfileAllowedActions getAllowedActions(DeviceProfileFamily family) {
        // Allowed actions depend on the current visit and the family, not on a particular profile.
        return new DeviceProfileAllowedActions(getVisit(), family);
    }

    private DeviceProfileAllowedConfigurations getAllowedConfigurations(DeviceProfile profile) {
        // Combines the profile with the current settings and the init settings. The PSSX and VB
        // validators read their limits and the mobile app options from the result.
        return DeviceProfileAllowedConfigurations.fromProfile(
            profile,
            getLogic().getSettings().get(),
            getLogic().getInitSettings()
        );
    }

    private void updateFipsCompliance(DeviceProfile profile) {
        try {
            // Families that DeviceLogic cannot check raise IllegalStateException. That is logged
            // as a warning and fipsCompliant is set to null, so the edit still goes ahead.
            DeviceLogic.updateDeviceProfileFipsCompliance(profile);
        } catch (final IllegalStateException e) {
            LOG.warn(
                "FIPS compliance check not supported for device profile family: " +
                profile.getFamily() +
                ", profile: " +
                profile.getId()
            );
            profile.setFipsCompliant(null);
        }
    }
}
