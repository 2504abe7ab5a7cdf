/*
 * Serves the "/support" REST resource, a set of maintenance and developer endpoints for a running
 * server. Most handlers are hidden from the OpenAPI output and require the DEV_PAGE auth type. A
 * handler checks its request body, throws a bad-request error on missing or malformed input, and
 * then hands off to the shared Logic object from getLogic(). Database work runs inside a
 * PssHibernateThreadContext, and only writable contexts are committed. Generators create fake dock
 * controllers, GPS tracks, audit logs, reports, videos and incidents in loops. Downloads are
 * streamed lazily through a hashing stream, and private helpers at the end resolve ids and
 * settings for the two transcription endpoints.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.database.DatabaseContext;

import com.albenex.pss.importer.RecoveryImportProcessor;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.database.hibernate.DatabaseType;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.logic.device.BluetoothPairingDbLogic;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerLogic;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatusUpdate;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.grid.QuickGridLogic;
import com.albenex.pss.manager.logic.recordingreview.reviewcyclescheduler.RecordingReviewCycleScheduler;
import com.albenex.pss.manager.logic.report.action.ReportProcessor;
import com.albenex.pss.manager.logic.rfid.RfidLogic;
import com.albenex.pss.manager.logic.transcription.TranscriptJobCreator;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AssistedTranscriptionSettings;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.CvmReplicationConfiguration;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.UserPairingType;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoBookmarkConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.reports.ReportJob;
import com.albenex.pss.manager.model.reports.ReportType;
import com.albenex.pss.manager.model.systeminfo.SystemInfoProvider;
import com.albenex.pss.manager.model.transcription.TranscriptJob;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.manager.webserver.IncludeInOpenApi;
import com.albenex.pss.manager.webserver.OpenApiGroup;
import com.albenex.pss.manager.webserver.api.dto.GpsDevGeneratorAdto;
import com.albenex.pss.manager.webserver.api.dto.RecordingReviewCycleAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.mediaserver.PlayQualityCodecMapping;
import com.albenex.pss.micrometer.NoopTraceSpan;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.common.base.MoreObjects;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.jaxrs2.integration.JaxrsOpenApiContextBuilder;
import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.tags.Tag;
import io.swagger.v3.oas.integration.OpenApiConfigurationException;
import io.swagger.v3.oas.integration.OpenApiContextLocator;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.integration.api.OpenApiContext;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.output.StringBuilderWriter;
import org.apache.cxf.common.util.StringUtils;
import org.springframework.stereotype.Controller;

/**
 * The report processor and the review-cycle scheduler are the only collaborators injected through
 * the constructor. Every other service is reached per call through getLogic(), so the resource
 * holds no mutable state of its own between requests.
 */
@Controller
@PssPermissionRequired(PssPermission.DOWNLOAD_SYSTEM_LOG)
@Path("/support")
@Tag(name = "Support")
@IncludeInOpenApi
public class SupportResource extends PssRootResource {

    /**
     * Shared logger, used by the handlers to record who started bulk or destructive operations and
     * how many items were affected.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Used only by the fake-report generator, and the scheduler below only by the
     * review-scheduling trigger.
     */
    private final ReportProcessor reportProcessor;
    private final RecordingReviewCycleScheduler recordingReviewCycleScheduler;

    public SupportResource(ReportProcessor reportProcessor, RecordingReviewCycleScheduler recordingReviewCycleScheduler) {
        this.reportProcessor = reportProcessor;
        this.recordingReviewCycleScheduler = recordingReviewCycleScheduler;
    }

    /**
     * Runs the deletion purge in the request and waits for it to finish. If the waiting thread is
     * interrupted, the caller gets a 500 response whose body reads "Deletion interrupted".
     */
    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/applyDeletionPolicy")
    @Hidden
    public void applyDeletionPolicy() {
        try {
            getLogic().purgeDeletionThread();
        } catch (InterruptedException ex) {
            throw new WebApplicationException(Response.serverError().entity("Deletion interrupted").build());
        }
    }

    /**
     * Confirmation body shared by the destructive endpoints. A value counts as confirmed when it
     * starts with "y" in any case, so "yes", "Y" and "yep" pass, while null, "" and "no" are
     * refused with a 400.
     */
    public static class ConfirmAdto {
        public String confirm;

        public boolean isConfirmed() {
            return confirm != null && confirm.toLowerCase().startsWith("y");
        }
    }

    /**
     * Adds a flag to the confirmation that limits cancellation to downloads whose isMedia() is
     * true. When the flag is false, every kind of download is eligible.
     */
    public static class CancelDownloadsConfirmAdto extends ConfirmAdto {
        public boolean mediaOnly;
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/cancelAllDownloads")
    @Hidden
    public void cancelAllDownloads(CancelDownloadsConfirmAdto data) {
        // Must come first, because a null body would otherwise be dereferenced in the loop
        // condition below.
        if (data == null || !data.isConfirmed()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Must confirm with 'yes'").build());
        }
        LOG.info("Cancelling ALL downloads requested by user %s", getAuditSession());
        int count = 0;
        for (DownloadImpl download : getLogic().getDownloadManager().getDownloads()) {
            // A download is cancelled only when it is not already in a terminal state, and, when
            // mediaOnly is set, only when it is media. Each cancellation goes through the
            // download's own device controller and is attributed to the caller's audit session.
            if ((!data.mediaOnly || download.isMedia()) &&
                    !download.getState().isTerminal()) {
                download.getDeviceController().cancelDownload(download, getAuditSession());
                count += 1;
            }
        }
        LOG.info("Cancelled %s downloads", count);
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/deleteOldDockControllers")
    @Hidden
    public void deleteOldDockControllers(ConfirmAdto data) {
        if (data == null || !data.isConfirmed()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Must confirm with 'yes'").build());
        }
        LOG.info("Deleting all open & disconnected dock controllers requested by user %s", getAuditSession());
        int count = 0;
        // Gathers the disconnected controllers in OPEN mode into a list first, so the filter has
        // finished before any delete runs and the deletes cannot change the collection being
        // filtered.
        for (DockControllerController dc : getLogic().dockControllerLogic().getAllDockControllers().stream().
                filter(dc1 -> !dc1.isConnected() && dc1.getMode() == DockControllerController.Mode.OPEN).toList()) {
            getLogic().dockControllerLogic().delete(dc, getAuditSession());
            count += 1;
        }
        LOG.info("Deleted %s dock controllers", count);
    }

    /**
     * startDid is a six-digit hex serial and may contain colons. count must be between 1 and 1000.
     * prefix is optional and is prepended to each short id with a dash.
     */
    public static class CreateFakeDockControllersAdto {
        public String startDid;
        public int count;
        public String prefix;
        public String hwRev;
    }

    @POST
    @Path("/createFakeDockControllers")
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Hidden
    public void createFakeDockControllers(CreateFakeDockControllersAdto data) {
        // Colons are stripped before the length check, so "00:0A:1F" becomes "000A1F" and passes.
        // An input that is only colons trims to null and is rejected.
        if (data.startDid != null) {
            data.startDid = StringUtil.trimToNull(data.startDid.replace(":", ""));
        }
        if (data.startDid == null || data.startDid.length() != 6 ||
                data.count < 1 || data.count > 1000) {
            throw badRequest("Bad parameters");
        }
        int startId;
        try {
            // Parses base 16, so "000A1F" gives 2591. A value like "zzzzzz" has the right length
            // but fails here with its own message.
            startId = Integer.parseInt(data.startDid, 16);
        } catch (NumberFormatException nx) {
            throw badRequest("startDid must be 6-digit hex number.");
        }
        data.prefix = StringUtil.trimToNull(data.prefix);
        LOG.info("createFakeDockControllers: creating %s DCs starting at serial number %s", data.count, data.startDid);
        DockControllerLogic dcLogic = getLogic().dockControllerLogic();
        for (int i = 0; i < data.count; i++) {
            // toHexString gives lowercase digits without padding, so 2591 becomes "a1f" and is
            // left-padded to "000a1f". Past 0xFFFFFF the serial grows to seven digits, and the did
            // below takes only its first six.
            String serial = Integer.toHexString(startId);
            while (serial.length() < 6) {
                serial = "0" + serial;
            }
            // Splits the six hex digits into three colon-separated byte pairs after a fixed
            // three-byte prefix. The serial "000a1f" gives "00:c0:d4:00:0a:1f", and with prefix
            // "lab" the short id is "lab-000a1f".
            String did = "00:c0:d4:" + serial.substring(0, 2) + ":" + serial.substring(2, 4) + ":" + serial.substring(4, 6);
            String shortId = (data.prefix == null ? "" : data.prefix + "-") + serial;
            LOG.info("createFakeDockControllers: creating %s / '%s'", did, shortId);
            // Each controller is registered as disconnected, in OPEN mode and visible, through the
            // same find-or-add path that status updates use. Calling again with an overlapping
            // range finds the existing entries rather than creating duplicates.
            DockControllerStatusUpdate update = new DockControllerStatusUpdate(did);
            update.serial = serial;
            update.shortId = shortId;
            update.connected = false;
            update.mode = DockControllerController.Mode.OPEN;
            update.hwRev = data.hwRev;
            update.deleted = DeviceDeleted.VISIBLE;
            dcLogic.findOrAddDockController(update, "dev-tool");
            startId++;
        }
    }

    public static class CodecSettingsAdto {
        public String overrides;
    }

    /**
     * Passes the raw override text to the codec mapping. A missing body is ignored and not treated
     * as an error.
     */
    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/codecSettingsOverrides")
    @Hidden
    public void tweakCodecSettings(CodecSettingsAdto newCodecSettings) {
        if (newCodecSettings != null) {
            PlayQualityCodecMapping.addOverrides(newCodecSettings.overrides);
        }
    }

    /**
     * This method has no HTTP method annotation, so JAX-RS treats it as a sub-resource locator.
     * Requests under "/logfile" are dispatched to the returned object, which is built fresh on
     * each call with a new system info provider.
     */
    @Path("/logfile")
    public SupportLogFileResource getLogFile() {
        return new SupportLogFileResource(getResourceContext(), new SystemInfoProvider(getLogic()), null, false);
    }

    @POST
    @Path("gpsCreate")
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Hidden
    public void createGps(GpsDevGeneratorAdto adto) {
        Logic logic = getLogic();
        // The device id goes through sanitizeDevices, and its first result is checked for null
        // below, before any fix is generated.
        PssUserOrGroup operator = logic.userAndGroupLogic().findPssUser(adto.operator);
        Device device = sanitizeDevices(Collections.singletonList(adto.deviceId), true).get(0);

        // An empty method defaults to "random", and the value is stored back uppercased. Only
        // "FIXED" gives a straight track. Every other value gives a random walk.
        adto.method = StringUtil.defaultIfEmpty(adto.method, "random").toUpperCase();
        boolean fixed = adto.method.equalsIgnoreCase("FIXED");
        if (device == null) {
            throw new WebApplicationException(Response.serverError().entity("Device not found").build());
        }
        if (adto.interval <= 0) {
            throw badRequest("Interval must be positive");
        }

        // The step grows with the interval, so each fix moves a constant 0.00001 degrees per
        // second of spacing. An interval of 10 gives 0.0001 degrees per fix.
        double stepPerTick = 0.00001 * adto.interval;
        double lat = adto.latitude;
        double lon = adto.longitude;
        List<GeoFixEntry> gpsPositions = new ArrayList<>();

        long startTime = adto.startTime.getTime();
        long endTime = adto.endTime.getTime();
        // A fixed track starts at angle 0, where sin gives no latitude change, so it only moves in
        // longitude. A random track starts at an angle from 0 to 359.
        int angle = fixed ? 0 : (int) (Math.random() * 360);
        double chanceOfChange = 0;
        // Fixes are spaced interval seconds apart over the half-open range [startTime, endTime).
        // An interval of zero or less is rejected above, and a start at or after the end
        // produces no fixes.
        for (long time = startTime; time < endTime; time += adto.interval * 1000L) {
            boolean changeDirection = !fixed;
            // chanceOfChange starts at 0, so the first fix never turns. After that it rises to
            // 0.1, then 0.11, then 0.121, growing by 10 percent per fix up to 0.99, and it resets
            // to 0 after each turn.
            changeDirection = changeDirection && Math.random() < chanceOfChange;
            if (changeDirection) {
                // Turns by -30 to +29 degrees. Java's % keeps the sign, so the angle can go
                // negative, for example 10 - 30 = -20. This is harmless because sin and cos take
                // any angle.
                angle = (angle + ((int) (Math.random() * 60) - 30)) % 360;
                chanceOfChange = 0;
            } else {
                chanceOfChange = Math.min(0.99, Math.max(0.1, (1.1 * chanceOfChange)));
            }
            double dLat = stepPerTick * Math.sin(Math.toRadians(angle));
            double dLon = stepPerTick * Math.cos(Math.toRadians(angle));
            lat += dLat;
            lon += dLon;
            gpsPositions.add(new GeoFixEntry(GeoFixEntry.GeoLocationSource.USER, device, operator, new Date(time), new GeoFix(lat, lon)));
        }

        // The generated fixes are merged for the device over the whole requested start-to-end
        // range in one committed transaction.
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            ctxt.db.geoFixEntries.mergeEntries(device, adto.startTime, adto.endTime, gpsPositions);
            ctxt.commit();
        }
    }

    @GET
    @Path("sqlMigrationScript")
    @Produces("text/plain")
    @PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
    public String createMigrationScript() {
        // The script is built from the entity mappings alone, so no database context is needed.
        StringBuilderWriter sw = new StringBuilderWriter();
        try {
            // Writes the SQL Server flavour of the migration script into the in-memory writer. Any
            // failure is logged and returned as a 500 carrying the exception message.
            PssDatabase.createMigrationScript(sw, DatabaseContext.createDatabaseVendor(DatabaseType.SQLSERVER));
        } catch (Exception e) {
            LOG.error(e, "Failed to create migration script");
            throw new WebApplicationException(Response.serverError().entity(e.getMessage()).build());
        }
        return sw.toString();
    }

    @GET
    @Path("postgresMigrationScript")
    @Produces("text/plain")
    @PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
    public String createPostgresMigrationScript() {
        // The script is built from the entity mappings alone, so no database context is needed.
        StringBuilderWriter sw = new StringBuilderWriter();
        try {
            // Same as the SQL Server script, but the vendor is created for Postgres.
            PssDatabase.createMigrationScript(sw, DatabaseContext.createDatabaseVendor(DatabaseType.POSTGRES));
        } catch (Exception e) {
            LOG.error(e, "Failed to create Postgres migration script");
            throw new WebApplicationException(Response.serverError().entity(e.getMessage()).build());
        }
        return sw.toString();
    }

    @GET
    @Path("file-locks")
    @PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
    public List<String> getFileLocks() {
        ArrayList<String> locks = new ArrayList<>();
        // Each lock is reported as its description with a prefix: "x " when the enumeration
        // callback's flag is true and "r " otherwise.
        getLogic().fileStorageLogic().debugEnumLocks((l, e) -> locks.add((e ? "x " : "r ") + l));
        return locks;
    }

    /**
     * Used both as the listing row and as the rename request, where only id and name are read. The
     * no-argument constructor lets the JSON body be bound.
     */
    public static class BasestationAdto {
        public Long id;
        public String name;
        public String randomId;
        public String uuid;
        public String site;

        BasestationAdto() {
        }

        BasestationAdto(Basestation b, VdsSiteAccount a) {
            this.id = b.getId();
            this.name = b.getDisplayName();
            this.randomId = b.getRandomIdAsHex();
            this.uuid = b.getUuid();
            // site stays null when the basestation has no site account or its account is marked
            // deleted.
            this.site = (a == null || a.isDeleted()) ? null : a.getName();
        }
    }

    @GET
    @Path("basestations")
    @PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
    public List<BasestationAdto> getBasestations() {
        // Looks up one site account per basestation inside a single read-only context, and closes
        // that context only after the list has been fully collected.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            return ctxt.db.basestation.findAll().stream().map(b -> {
                VdsSiteAccount a = ctxt.db.vdsSiteAccounts.findForBasestation(b);
                return new BasestationAdto(b, a);
            }).collect(Collectors.toList());
        }
    }

    @POST
    @Path("set-basestation-name")
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Hidden
    public void setBasestationName(BasestationAdto adto) {
        if (adto == null) {
            throw noData();
        }
        if (adto.id == null) {
            throw badRequest("No id");
        }
        if (StringUtil.isEmpty(adto.name)) {
            throw badRequest("No name");
        }
        try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
            // The lookup takes an entity that carries only the id, and returns null for an unknown
            // id.
            Basestation b = new Basestation();
            b.setId(adto.id);
            b = ctxt.db.basestation.get(b);
            if (b == null) {
                throw badRequest("Unknown basestation id");
            }
            // A rename is refused for the local basestation and for one tied to a site account
            // that is not deleted. The site's name is quoted in the error. A refusal thrown inside
            // the try closes the context without committing.
            if (b.isLocal()) {
                throw badRequest("Can't rename local basestation");
            }
            VdsSiteAccount a = ctxt.db.vdsSiteAccounts.findForBasestation(b);
            if (a != null && !a.isDeleted()) {
                throw badRequest("Can't rename basestation for existing site '" + a.getName() + "'");
            }
            b.setDisplayName(adto.name);
            ctxt.commit();
        }
    }

    public static class CycleFirmwareAdto {
        Integer minutes;
    }

    @POST
    @Path("cycleDefaultFirmwareImages")
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Hidden
    public void cycleDefaultFirmwareImages(CycleFirmwareAdto adto) {
        // A missing minutes value counts as 0.
        deviceLogic().images().cycleDefaultFirmwareImages(MoreObjects.firstNonNull(adto.minutes, 0));
    }


    @GET
    @Path("codecWorkers/status")
    @PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
    public List<String> getCodecWorkers() {
        return getLogic().getCodecManager().getStatusString();
    }

    public static class FreeCodecRequestAdto {
        public boolean encoder;
        public boolean decoder;
        public boolean filter;
    }

    @POST
    @Path("codecWorkers/freeAllIdleContexts")
    @PssPermissionRequired(PssPermission.SETTINGS_MANAGE_ADVANCED)
    public void freeIdleCodecWorkerContexts(FreeCodecRequestAdto req) {
        LOG.info("Free contexts: e:%s d:%s f:%s", req.encoder, req.decoder, req.filter);
        // Decides per context which request flag applies. The decoder test comes first, so a
        // context that reports both decoder and encoder is freed only when req.decoder is true. A
        // context that is neither falls to req.filter.
        getLogic().getCodecManager().freeIdleContexts(c ->
                c.isDecoder() ? req.decoder :
                        c.isEncoder() ? req.encoder :
                                req.filter);
    }

    public static class FakeTouchAssignAdto {
        public String rfid;
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/fakeTouchAssign")
    @Hidden
    public void fakeTouchAssign(FakeTouchAssignAdto data) {
        if (data == null) {
            throw noData();
        }
        if (data.rfid == null) {
            throw badRequest("no rfid");
        }
        try {
            // The start time is captured once, before the call, so every getStartTime() call on
            // the initiator returns the same instant.
            Instant now = DateUtil.getInstant();
            // The initiator puts every device in scope, allows 15 seconds to collect a badge,
            // reports itself as not local, and only logs each outcome callback. A scan error from
            // the RFID logic is returned as a 400 carrying its message.
            getLogic().deviceLogic().touchAssign(data.rfid, new TouchAssignInitiator<>() {
                @Override
                public String getName() {
                    return "dev page";
                }

                @Override
                public Instant getStartTime() {
                    return now;
                }

                @Override
                public boolean isDeviceInScope(DeviceController device) {
                    return true;
                }

                @Override
                public long getCollectBadgeTimeoutMs() {
                    return 15_000;
                }

                @Override
                public boolean isLocal() {
                    return false;
                }

                @Override
                public void notifyAssignSuccessful() {
                    LOG.info("fake touch assign successful");
                }

                @Override
                public void notifyFailed() {
                    LOG.info("fake touch assign failed");
                }

                @Override
                public void notifyBadgeRemoved(DeviceController device) {
                    LOG.info("fake touch assign badge removed");
                }

                @Override
                public void notifyBadgeReturned(DeviceController device) {
                    LOG.info("fake touch assign badge returned");
                }

                @Override
                public void notifySuccess() {
                    LOG.info("fake touch assign success");
                }
            }, getClientName(), NoopTraceSpan.INSTANCE);
        } catch (RfidLogic.ScanEventException e) {
            throw badRequest("scan exception: " + e.getMessage());
        }
    }

    public static class QuickGridSetupAdo {
        public int workerCount;
        public boolean overwriteConfig;
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/setupQuickGrid")
    @Hidden
    public void fakeTouchAssign(QuickGridSetupAdo data) {
        // A worker count of zero is accepted. Only negative counts and a missing body are refused,
        // and the license check runs after them.
        if (data == null || data.workerCount < 0) {
            throw badRequest("bad data");
        }
        if (!PssOptionalFeature.hasGrid()) {
            throw badRequest("grid not licensed");
        }
        try {
            // An IOException from writing the grid configuration is logged and returned as a 400
            // that includes its message.
            QuickGridLogic.setupConfig(getLogic(), data.workerCount, data.overwriteConfig);
        } catch (IOException e) {
            LOG.error(e, "Error setting up grid");
            throw badRequest("Error setting up grid: " + e.getMessage());
        }
    }

    public static class QuickGridWorkerAdo {
        public int worker;
        public boolean enable;
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/updateQuickGridWorker")
    @Hidden
    public void updateQuickGridWorkerState(QuickGridWorkerAdo data) {
        // Worker numbers are one-based: worker 1 becomes index 0 in setState below, and 0 or
        // negative numbers are refused.
        if (data == null || data.worker <= 0) {
            throw badRequest("bad data");
        }
        // The quick grid is checked for null here and fetched again for the call below. The two
        // calls assume it is not stopped in between.
        if (getLogic().gridLogic().quickGrid() == null) {
            throw badRequest("quick grid not running");
        }
        getLogic().gridLogic().quickGrid().setState(data.worker - 1, data.enable);

    }

    public static class CreateFakeReportAdto {
        public ReportType reportType;
        public int count;
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/create-fake-reports")
    @Hidden
    public void createFakeReports(CreateFakeReportAdto data) {
        if (data == null) {
            throw noData();
        }
        // Every fake report covers the range from yesterday to today in the server's default time
        // zone. A count of 0 or less creates none.
        LocalDate today = LocalDate.now();
        LocalDate yesterday = today.minusDays(1);
        for (int i = 0; i < data.count; i++) {
            // Each job is handed to the processor in turn under the system audit session, not the
            // caller's.
            ReportJob job = new ReportJob("dev-created-report", data.reportType, yesterday, today, null, null, null);
            reportProcessor.processReportJob(job, AuditSession.SYSTEM);
        }
    }

    @GET
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/throw-exception")
    @Hidden
    public void createFakeReports() {
        throw new NullPointerException();
    }


    public static class CreateFakeBlePairingAdto {
        String username;
        UserPairingType type;
        String peripheralConfigJson;
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/create-fake-ble-pairing")
    @Hidden
    public void createBlePairing(CreateFakeBlePairingAdto data) {
        PssUserOrGroup user;

        // The user is resolved in a read-only context that closes before the pairing is saved. An
        // unknown name gives the "errorUnknownUser" error.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            user = ctxt.db.pssUsersAndGroups.findByName(data.username, true);
        }
        if (user == null) {
            throw new PssWebApplicationException("errorUnknownUser");
        }
        BluetoothPairingDbLogic btLogic = getLogic().deviceLogic().btPairingDbLogic();
        switch (data.type) {
            case BLE:
                // peripheralConfigJson must parse to a JSON object. Gson's getAsJsonObject throws
                // for arrays or primitives. BLE pairings pass false as the first argument, and
                // classic Bluetooth pairings use their own save method.
                btLogic.saveBlePairingDatabase(false, user, JsonParser.parseString(data.peripheralConfigJson).getAsJsonObject());
                break;
            case BLUETOOTH:
                btLogic.saveBluetoothPairingDatabase(user, JsonParser.parseString(data.peripheralConfigJson).getAsJsonObject());
                break;
            default:
                throw badRequest("Invalid pairing type");
        }
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/clear-all-user-affinity")
    @Hidden
    public void clearAllUserAffinity(ConfirmAdto data) {
        if (data == null || !data.isConfirmed()) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Must confirm with 'yes'").build());
        }
        LOG.info("Clearing all user affinity");
        getLogic().deviceLogic().clearAllAffinity();
    }


    /**
     * Takes a JSON body in the "data" form field and streams back a zip of generated recovery
     * files for the matching device's recordings.
     */
    @POST
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/create-encrypted-recovery-zip")
    @Hidden
    public Response createEncryptedRecoveryZip(@FormParam("data") String data) {
        if (data == null) {
            LOG.error("Missing recovery creation data");
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Missing data").build());
        }

        RecoveryImportProcessor.CreateRecoveryAdto adto;
        try {
            // Any parse failure, not just a JSON syntax error, is reported as "Invalid data". The
            // exception itself is not logged.
            adto = MetadataGsonBuilder.createSimpleGson().fromJson(data, RecoveryImportProcessor.CreateRecoveryAdto.class);
        } catch (Exception e) {
            LOG.error("Invalid recovery creation data");
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Invalid data").build());
        }
        // Forces at least one item to be generated, so 0 or a negative count becomes 1.
        adto.count = Math.max(1, adto.count);
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // find device with sourceSerial
            List<Device> devices = ctxt.db.devices.findByDisplayId(adto.sourceSerial);
            if (devices.isEmpty()) {
                LOG.error("Source device does not exist for recovery creation");
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Source device does not exist").build());
            }
            // When several devices share the display id, only the first returned is used.
            adto.device = devices.get(0);
            UserPermissionProvider provider = getVisitOrImpersonateUserProvider(null);
            // The filter covers only that device, includes recordings with no location, and is
            // widened to include items of every visibility. With no matching videos the request is
            // refused.
            adto.filter = new VideoFileFilter.Builder(provider, getLogic().getServerBundle())
                    .setDevices(Collections.singletonList(adto.device))
                    .setIncludeNoLocation(true)
                    .build();
            adto.filter.visibility = OwnedItemVisibility.FILTER_INCLUDE_ALL;
            int videoFilesCount = ctxt.db.videoFiles.findCount(adto.filter);
            if (videoFilesCount == 0) {
                LOG.error("No videos for source device for recovery creation");
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("No videos for source device").build());
            }

            // The access key is optional. When given, it must match the description of an existing
            // shareable key, ignoring case.
            if (!StringUtil.isEmpty(adto.accessControlKey) &&
                    getLogic().shareableKeyLogic().getShareableKeys(false).
                            stream().noneMatch(key -> StringUtil.areEqualIgnoringCase(adto.accessControlKey, key.getDescription()))) {
                LOG.error("Access key not found for recovery creation");
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Access key not found").build());
            }
        }

        // The timestamp is taken once, so the zip contents and the 14-digit file name suffix
        // agree.
        Date timestamp = DateUtil.getNow();
        Logic logic = getLogic();
        // The zip is produced only when the response body is written, after the read-only context
        // above has closed. It works from the captured logic, adto and timestamp, and the download
        // is audited as an encrypted recovery download.
        StreamingOutput output = outputStream -> {
            try (ZipOutputStream zos = new ZipOutputStream(outputStream)) {
                RecoveryImportProcessor.generateRecoveryZip(logic, zos, adto, timestamp);
            }
        };
        return createFileDownloadResponse(getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), output),
                "generated_recovery_files_" + new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp) + ".zip",
                AuditTemplateType.ENCRYPTED_RECOVERY_DOWNLOADED);
    }

    public static class CreateFakeAuditLogsAdto {
        public int count;
    }

    @POST
    @Path("/randomAuditLogs")
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Hidden
    public void createRandomAuditLogs(CreateFakeAuditLogsAdto data) {
        if (data == null) {
            throw noData();
        }
        var eventsAll = AuditEntry.EventType.values();
        for (int i = 0; i < data.count; i++) {
            // nextLong(length) gives an index from 0 to length minus one, and skip(randomIdx)
            // picks that constant, so every event type is equally likely. A count of 0 or less
            // logs nothing.
            long randomIdx = ThreadLocalRandom.current().nextLong(eventsAll.length);
            var randomEvent = Arrays.stream(eventsAll).skip(randomIdx).findFirst().orElse(eventsAll[0]);
            getLogic().log(AuditLog.event(getAuditSession(), randomEvent, "Randomly generated event"));
        }
    }

    @POST
    @Path("/boundary-service-stop")
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Hidden
    public void stopBoundaryService() {
        getLogic().gridLogic().coreLogic().dev_manualStop();
    }

    @POST
    @Path("/boundary-service-start")
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Hidden
    public void startBoundaryService() {
        getLogic().gridLogic().coreLogic().dev_manualStart();
    }

    public static class VehicleConnectRequestAdto {
        public String name;
        public String serial;
        public boolean connect;
        public boolean disconnect;
    }

    public static class VehicleConnectResultAdto {
        public String did;
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/vehicle-connect")
    @Hidden
    public VehicleConnectResultAdto vehicleConnect(VehicleConnectRequestAdto data) {
        if (data == null) {
            throw noData();
        }
        if (StringUtil.isEmpty(data.name)) {
            throw badRequest("No name");
        }
        if (StringUtil.isEmpty(data.serial)) {
            throw badRequest("No serial");
        }
        // The serial and name must resolve to a device id. The id is returned to the caller even
        // when neither connect nor disconnect is set.
        String did = getLogic().deviceLogic().reconcileVehicleToDid(data.serial, data.name);
        if (did == null) {
            throw badRequest("Did not resolve to a vehicle");
        }
        if (data.connect || data.disconnect) {
            DeviceController dc = getLogic().deviceLogic().findDeviceController(did);
            if (dc == null) {
                throw badRequest("Resolved to did " + did + " but no DC found");
            }
            if (data.connect) {
                final AuditLocation location;
                // The unknown location for the local basestation is found or created and committed
                // in its own context before the controller refers to it.
                try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
                    location = ctxt.db.auditLocation.findOrCreate(AuditLocation.unknown(Basestation.LOCAL));
                    ctxt.commit();
                }
                // Connect sets that location, moves the session to Connecting, and then persists
                // the pending device changes.
                dc.setCurrentDeviceLocation(location, null, false);
                dc.getStatus().setSessionStatus(DeviceStatus.Session.Connecting, false);
                dc.persistDeviceChangesIfAny();
            }
            // When both flags are set, the connect runs first and the disconnect follows after a
            // short 100 ms pause. An interrupt during the pause only shortens it.
            if (data.connect && data.disconnect) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            if (data.disconnect) {
                // Disconnect clears the location and records the device as disconnected while in
                // use, then restores the disconnected status with true.
                dc.setCurrentDeviceLocation(null, null, false);
                dc.getStatus().setDisconnectedStatus(DeviceStatus.Disconnected.InUse);
                dc.getStatus().restoreDisconnectedStatus(true);
            }
        }
        VehicleConnectResultAdto result = new VehicleConnectResultAdto();
        result.did = did;
        return result;
    }

    @GET
    @Path("cvm-replication-configuration")
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Hidden
    public CvmReplicationConfiguration getCvmReplicationConfiguration() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            var replicated = ctxt.db.configuration.getCurrentConfiguration();
            // With no current configuration stored, the method returns null.
            if (replicated == null) {
                return null;
            }
            return replicated.getCvmReplicationConfiguration();
        }
    }

    public static class DeviceRestartRequestAdto {
        public String did;
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/device-restart")
    @Hidden
    public void deviceRestart(DeviceRestartRequestAdto data) {
        if (data == null) {
            throw badRequest("No data");
        }
        if (StringUtil.isEmpty(data.did)) {
            throw badRequest("No DID");
        }
        DeviceController dc = getLogic().deviceLogic().findDeviceController(data.did);
        if (dc == null) {
            throw badRequest("No DeviceController for did: " + data.did);
        }
        // The restart is requested through the controller with the API reason and attributed to
        // the caller's audit session.
        dc.requestRestart(getAuditSession(), DeviceController.DeviceRestartReason.API);
    }

    public static class DeviceEscalateRequestAdto {
        public String did;
        public boolean escalate;
        /**
         * The JSON key is "hush", not the field name.
         */
        @SerializedName("hush")
        public boolean hushed;
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/escalate-device")
    @Hidden
    public void escalateDevice(DeviceEscalateRequestAdto data) {
        if (data == null) {
            throw badRequest("No data");
        }
        if (StringUtil.isEmpty(data.did)) {
            throw badRequest("No DID");
        }
        DeviceController dc = getLogic().deviceLogic().findDeviceController(data.did);
        if (dc == null) {
            throw badRequest("No DeviceController for did: " + data.did);
        }
        // Passes both flags to the controller's dev escalation override as given. Two false values
        // are passed through unchanged.
        dc.devHackEscalationState(data.escalate, data.hushed);
    }

    /**
     * Reuses a context already registered under the group's name. Only on a miss does it build one
     * with the project scanner, pretty printing and an empty OpenAPI model, and then set the title
     * from the group description and the reported server version. A configuration error is
     * rethrown unchecked.
     */
    private OpenApiContext findOrCreateOpenApiContext(OpenApiGroup group) {
        OpenApiContext context = OpenApiContextLocator.getInstance().getOpenApiContext(group.name());
        if (context == null) {
            SwaggerConfiguration config = new SwaggerConfiguration();
            config.setUserDefinedOptions(PssOpenApiResource.PssScanner.createUserDefinedOptions(group));
            config.setScannerClass(PssOpenApiResource.PssScanner.class.getName());
            config.setPrettyPrint(true);
            config.setOpenAPI(new OpenAPI());

            try {
                context = new JaxrsOpenApiContextBuilder()
                        .openApiConfiguration(config)
                        .ctxId(group.name())
                        .buildContext(true);
            } catch (OpenApiConfigurationException e) {
                throw new RuntimeException(e);
            }

            Info info = new Info()
                    .title(group.getDescription())
                    .version(Version.getVdsReportedVersion());
            config.getOpenAPI().setInfo(info);

        }
        return context;
    }

    private static class CreateOpenApiDownloadAdto {
        OpenApiGroup group;
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Produces("application/yaml")
    @Path("/download-openapi")
    @Hidden
    public Response downloadOpenApi(@FormParam("data") String data) {
        // The form field holds JSON naming the group. The spec is read from the context only when
        // the YAML body is streamed.
        CreateOpenApiDownloadAdto model = MetadataGsonBuilder.createSimpleGson().fromJson(data, CreateOpenApiDownloadAdto.class);
        OpenApiGroup group = model.group;
        OpenApiContext context = findOrCreateOpenApiContext(group);
        StreamingOutput output = outputStream -> Yaml.mapper().writeValue(outputStream, context.read());
        // The file name uses the lowercased group name, so a group named ABC gives
        // "vmex_abc_openapi.yaml". No audit template is passed for this download.
        String filename = String.format("vmex_%s_openapi.yaml", group.name().toLowerCase());
        return createFileDownloadResponse(getLogic().downloadLogic().createHashingStream(getResourceContext().getHttpResponse(), output), filename, null);
    }

    /**
     * Dates are ISO instants or plain 10-character dates. Properties are comma-separated key=value
     * pairs naming enumeration or tag-list fields. vidsPerIncident sets how often an incident is
     * created, and 0 or less creates none.
     */
    public static class FakeVidsIncidentsRequestAdto {
        public String startDate;
        public String endDate;
        public int totalVids;
        public int vidsPerIncident;
        public String mediaProperties;
        public String incidentProperties;
        public boolean addBookmark;
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/fake-vids-incidents")
    @Hidden
    public void fakeVidsAndIncidents(FakeVidsIncidentsRequestAdto data) {
        if (data == null) {
            throw badRequest("No data");
        }
        if (StringUtil.isEmpty(data.startDate)) {
            throw badRequest("No start date");
        }
        if (data.totalVids <= 0) {
            throw badRequest("Requires a positive vids count");
        }
        Instant start;

        try {
            // A plain 10-character date is read as midnight UTC by appending the time and a Z
            // before parsing.
            if (data.startDate.length() == 10) {
                data.startDate += "T00:00:00Z";
            }
            start = Instant.parse(data.startDate);
        } catch (DateTimeParseException e) {
            throw badRequest("Bad start date");
        }

        Instant end;

        if (!StringUtil.isEmpty(data.endDate)) {
            try {
                if (data.endDate.length() == 10) {
                    data.endDate += "T00:00:00Z";
                }
                end = Instant.parse(data.endDate);
            } catch (DateTimeParseException e) {
                throw badRequest("Bad end date");
            }
            if (end.isBefore(start)) {
                throw badRequest("End date before start date");
            }
        } else {
            // When no end date is given, the range runs up to now.
            end = DateUtil.getInstant();
        }
        long totalMinutes = Duration.between(start, end).toMinutes();
        if (totalMinutes <= 0) {
            throw badRequest("End date must be after start date");
        }

        // Requiring at least one minute per video keeps minuteStep at 1 or more.
        if (totalMinutes < data.totalVids) {
            throw badRequest("Not enough time range for the number of vids");
        }

        // Integer division spreads the videos evenly. A range of 1440 minutes with 100 videos
        // gives a step of 14, so the last video starts at minute 1386.
        long minuteStep = totalMinutes / data.totalVids;

        if (minuteStep <= 0) {
            minuteStep = 1;
        }

        Map<CustomField, Variant> mediaCustomFields = null;
        if (!StringUtil.isEmpty(data.mediaProperties)) {
            String[] props = data.mediaProperties.split(",");
            for (var prop : props) {
                // Each pair must split into exactly two parts with a non-empty key, so "a=b=c" and
                // "=x" are refused. A later pair for the same field replaces the earlier value.
                String[] kv = prop.split("=");
                if (kv.length != 2 || StringUtil.isEmpty(kv[0])) {
                    throw badRequest("Bad media property: " + prop);
                }
                CustomFieldSet fieldSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.MEDIA);
                mediaCustomFields = getCustomFieldVariantMap(mediaCustomFields, kv, fieldSet);
            }
        }

        Map<CustomField, Variant> incidentCustomFields = null;
        if (!StringUtil.isEmpty(data.incidentProperties)) {
            String[] props = data.incidentProperties.split(",");
            for (var prop : props) {
                String[] kv = prop.split("=");
                if (kv.length != 2 || StringUtil.isEmpty(kv[0])) {
                    throw badRequest("Bad incident property: " + prop);
                }
                CustomFieldSet fieldSet = getLogic().customFieldsLogic().getFieldSet(CustomFieldFamily.INCIDENT_ALL);
                incidentCustomFields = getCustomFieldVariantMap(incidentCustomFields, kv, fieldSet);
            }
        }

        // Eight characters of a random UUID tag every name and incident signature from this run.
        String sessionId = UUID.randomUUID().toString().substring(0, 8);
        List<DeviceController> devices = getLogic().deviceLogic().getAllDevices();
        int deviceCount = devices.size();

        if (deviceCount == 0) {
            throw badRequest("No devices in system");
        }

        PssUserOrGroup owner = getVisit().getActualPssUser();

        int incIndex = 0;
        for (long i = 0; i < data.totalVids; i++) {
            // Devices are used round robin. With three devices, videos 0, 3 and 6 go to the first
            // one.
            DeviceController deviceController = devices.get((int) (i % deviceCount));
            Device device = deviceController.getDevice();
            Instant vidTime = start.plus(Duration.ofMinutes(i * minuteStep));
            Date startTime = Date.from(vidTime);
            Date endTime = Date.from(vidTime.plus(Duration.ofSeconds(1)));
            // The name combines the run tag, the device's display id, the start instant with
            // colons made underscores, and the index padded to five digits, such as 00007.
            String name = String.format("VID-%s-%s-%s-%05d.mp4", sessionId, device.getDisplayId(), vidTime.toString().replace(":", "_"), i);
            // Each fake video lasts one second and is marked as local, intact content owned by the
            // caller. When requested, it is bookmarked and given the parsed media properties.
            VideoFile videoFile = new VideoFile(device, name, null,
                    startTime,
                    endTime, owner, false, null, 0, 0, null);
            videoFile.setOwner(owner);
            videoFile.setContentOkay(true);
            videoFile.setContentLocal(true);
            videoFile.setDuration(1);
            videoFile.setVideoCodec(2);
            videoFile.setRecordingIdentifier(UUID.randomUUID());
            if (data.addBookmark) {
                videoFile.setBookmarkConfig(VideoBookmarkConfig.BOOKMARKED_RECORDING);
            }
            if (mediaCustomFields != null) {
                videoFile.setProperties(mediaCustomFields);
            }
            try {
                // The save is committed in its own context. The space reservation
                // follows, and the file is then reloaded in a fresh read-only context so the
                // incident below refers to the persisted copy.
                try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
                    ctxt.db.videoFiles.save(videoFile);
                    ctxt.commit();
                }
                getLogic().reserveSpaceForDeviceFile(videoFile, 1, DateUtil.getNow());
                try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
                    videoFile = ctxt.db.videoFiles.get(videoFile.getId());
                }

                // An incident is created at each video whose index is a multiple of
                // vidsPerIncident, so with 5 that is at 0, 5 and 10. Each incident's single clip
                // holds only that one video.
                if (data.vidsPerIncident > 0 && i % data.vidsPerIncident == 0) {
                    incIndex++;
                    String sig = String.format("%s%05d", sessionId, incIndex);
                    try (PssHibernateThreadContext ctxt = getLogic().getContext()) {
                        Incident incident = new Incident(sig, owner, null);
                        // The title comes from the first incident field named "title". The parsed
                        // incident properties are added after it, so a property with the same
                        // field replaces the title.
                        incident.getProperties().put(ctxt.db.customFields.find(CustomFieldFamily.INCIDENT_ALL, "title").get(0),
                                Variant.text("Generated Incident " + sig));
                        if (incidentCustomFields != null) {
                            incident.getProperties().putAll(incidentCustomFields);
                        }
                        IncidentVideoClip incidentVideoClip = new IncidentVideoClip(device,
                                new Date(), new Date(),
                                Arrays.asList(videoFile), 0, 0);
                        incident.getClips().add(incidentVideoClip);
                        getLogic().updateIncident(incident, null, AuditSession.SYSTEM, null, null, null);
                        ctxt.commit();
                    }
                }
            } catch (Exception e) {
                LOG.error(e, "Error creating fake vid");
                throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Error creating fake vid: " + e.getMessage()).build());
            }
        }
    }

    /**
     * Resolves the field by its key in the given set and accepts only enumeration or tag-list
     * fields. The value label is looked up from kv[1], and an unknown value is refused. The map is
     * created on first use, so it stays null until some property is added.
     */
    private Map<CustomField, Variant> getCustomFieldVariantMap(Map<CustomField, Variant> customFieldsMap, String[] kv, CustomFieldSet fieldSet) {
        CustomField field = fieldSet.findField(kv[0], false);
        if (!field.isEnumeration() && !field.isTagList()) {
            throw badRequest("Can only set enumeration or tag list fields: " + kv[0]);
        }

        if (field.isEnumeration() || field.isTagList()) {
            String value = field.getConfig().getValueLabel(kv[1], null);
            if (value == null) {
                throw badRequest("Bad enumeration value for field " + kv[0] + ": " + kv[1]);
            }
            if (customFieldsMap == null) {
                customFieldsMap = new HashMap<>();
            }
            customFieldsMap.put(field, Variant.text(value));
        }
        return customFieldsMap;
    }

    /**
     * videoId, recordingIdentifier and incidentVideoClipId are alternative ways to name the media.
     * With useSimulator, metadata stands in for transcription output. Otherwise source is a
     * server-side file path.
     */
    public static class GenMediaTranscriptionRequestAdto {
        public Long videoId;
        public String recordingIdentifier;
        public Long incidentVideoClipId;
        public String metadata;
        public String source;
        public boolean useSimulator;
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/gen-media-transcription")
    @Hidden
    public void generateMediaTranscription(GenMediaTranscriptionRequestAdto data) {
        // The preconditions accept a request with only a recording or clip id, but this endpoint
        // then also requires a video id.
        checkPreconditions(data);
        if (data.videoId == null) {
            throw badRequest("No video ID");
        }
        final VideoFile videoFile;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            videoFile = ctxt.db.videoFiles.get(data.videoId);
            if (videoFile == null) {
                throw badRequest("Video file not found");
            }
        }
        try {
            TranscriptJob job = TranscriptJobCreator.build(getLogic()).createTranscriptJob(videoFile, null, null, 0, getAuditSession());
            if (getLogic().getInitSettings().getTranscriptionSettings().isAiTranscriptionDebugLogging()) {
                LOG.info("Created new %s transcription job:\n%s",
                        data.useSimulator ? "simulated" : "real", job);
            }

            // The simulator path passes the supplied metadata and no file. The real path passes no
            // metadata and the source file, whose existence was checked in the preconditions.
            job.setMetadata(data.useSimulator ? data.metadata : null);
            getLogic().transcriptionsLogic().processTranscriptionJobMetadata(
                    job, List.of(videoFile), null,
                    data.useSimulator? null : new File(data.source));
        } catch (Exception e) {
            // Any failure while creating or processing the job, including one from the
            // transcription service, is logged and returned as a 400 with its message.
            LOG.error(e, "Error generating media transcription");
            throw badRequest("Error generating media transcription: " + e.getMessage());
        }
    }


    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/run-media-transcription")
    @Hidden
    public void runMediaTranscriptionJob(GenMediaTranscriptionRequestAdto data) {
        if (data == null) {
            throw badRequest("No data");
        }
        if (noRecordingIdentifiableFrom(data)) {
            throw badRequest("No video, recording or clip ID");
        }
        VideoFile videoFile = null;
        UUID recordingUuid = null;
        IncidentVideoClip incidentVideoClip = null;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Each id is resolved only when present, and numeric ids only when positive. A present
            // id that finds nothing throws right away, so this null check is reached only when,
            // for example, the only id given is 0 or negative.
            if (data.videoId != null && data.videoId > 0){
                videoFile = getVideoFile(data.videoId, ctxt);
            }
            if (!StringUtil.isEmpty(data.recordingIdentifier)){
                recordingUuid = getRecordingUuid(data.recordingIdentifier, ctxt);
            }
            if (data.incidentVideoClipId != null && data.incidentVideoClipId > 0){
                incidentVideoClip = getIncidentVideoClip(data.incidentVideoClipId, ctxt);
            }
            if (videoFile == null && recordingUuid == null && incidentVideoClip == null) {
                throw badRequest("No video file found for transcription");
            }
        }
        try {
            // Creates a job from whichever of the three resolved targets are set, then notifies
            // server listeners that the job was updated.
            TranscriptJob transcriptJob = TranscriptJobCreator.build(getLogic()).createTranscriptJob(videoFile, incidentVideoClip, recordingUuid, 0, getAuditSession());
            getLogic().getServerListeners().fireTranscriptJobUpdated(transcriptJob);
        } catch (Exception e) {
            LOG.error(e, "Error running media transcription");
            throw badRequest("Error running media transcription: " + e.getMessage());
        }
    }

    @POST
    @PssPermissionRequired(type = ApiAuthType.DEV_PAGE)
    @Path("/trigger-recording-review-scheduling")
    @Hidden
    public void triggerRecordingReviewScheduling(RecordingReviewCycleAdto data) {
        // Passes the body unchanged to the scheduler's dev entry point, with no checks here.
        recordingReviewCycleScheduler.scheduleNewRecordingReviewCycleDev(data);
    }

    private static VideoFile getVideoFile(long videoId, PssHibernateThreadContext ctxt) {
        VideoFile videoFile = ctxt.db.videoFiles.get(videoId);
        if (videoFile == null) {
            throw badRequest("Video file not found");
        }
        return videoFile;
    }

    private static IncidentVideoClip getIncidentVideoClip(long id, PssHibernateThreadContext ctxt) {
        // An unknown clip id becomes a bad-request error that names the id.
        return Optional.ofNullable(ctxt.db.incidentVideoClips.get(id))
                .orElseThrow(() ->badRequest("No incident video clip found for id : " + id)) ;
    }

    private UUID getRecordingUuid(String recordingId, PssHibernateThreadContext ctxt) {
        // A malformed identifier makes UUID.fromString throw IllegalArgumentException before any
        // lookup. A well-formed one is accepted only if at least one video file, including those
        // with no location, carries it.
        UUID recordingUuid = UUID.fromString(recordingId);
        VideoFileFilter filter = new VideoFileFilter.Builder(null, getLogic().getServerBundle())
                .setRecordingUuid(recordingUuid)
                .setIncludeNoLocation(true)
                .build();
        if (ctxt.db.videoFiles.findCount(filter) == 0) {
            throw badRequest("No video file found with recording identifier : " + recordingId);
        }
        return recordingUuid;
    }

    /**
     * True only when none of the three identifiers is given. An id of 0 counts as given here.
     */
    private boolean noRecordingIdentifiableFrom(GenMediaTranscriptionRequestAdto data) {
        return data.videoId == null && StringUtil.isEmpty(data.recordingIdentifier) && data.incidentVideoClipId == null;
    }

    /**
     * Checks run in order: a missing body, then a missing identifier, then simulator metadata. For
     * real transcription the source must name an existing file, and the three service settings
     * must be present.
     */
    private void checkPreconditions(GenMediaTranscriptionRequestAdto data) {
        if (data == null) {
            throw badRequest("No data");
        }
        if (noRecordingIdentifiableFrom(data)) {
            throw badRequest("No video, recording or clip ID");
        }
        if (data.useSimulator && StringUtil.isEmpty(data.metadata)) {
            throw badRequest("No metadata");
        }
        if (!data.useSimulator) {
            if (StringUtils.isEmpty(data.source) || !new File(data.source).exists()) {
                throw badRequest("Did not provide a valid file to transcribe");
            }
            throwErrorIfMissingRequiredConfig();
        }
    }

    private void throwErrorIfMissingRequiredConfig() {
        // Each setting is checked in turn, and the first empty one, URL then API key then model,
        // sets the error message.
        AssistedTranscriptionSettings settings = getLogic().getSettings().getAssistedTranscriptionSettings();
        if (StringUtil.isEmpty(settings.deepgramUrl)) {
            throw badRequest("AI transcription service URL not set");
        }
        if (StringUtil.isEmpty(settings.apiKey)) {
            throw badRequest("AI transcription service API key not set");
        }
        if (StringUtil.isEmpty(settings.modelSelection)) {
            throw badRequest("AI transcription service model name not set");
        }
    }

}
