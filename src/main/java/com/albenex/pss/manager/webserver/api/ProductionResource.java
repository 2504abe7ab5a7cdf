/*
 * Serves the production endpoints used to prepare cameras before normal management: create-eeprom
 * runs the external eeprom generator for a serial number, makes sure a device record exists for
 * the generated id and returns the eeprom bytes; import stores an uploaded video for a known
 * device, creating its video record before streaming the body into an import download;
 * check-serial finds a docked device by serial number, checks that it sits at the requested dock
 * and starts a touch-assign for an operator. The static activeTouchAssign map is shared across
 * requests and holds one touch-assigning device per location string; the initiator clears that
 * entry when the badge is removed or returned.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditLogger;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.download.ImportFileUtil;
import com.albenex.pss.manager.logic.videos.VideoFileUpdater;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.manager.util.MkPss2Eeprom;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.micrometer.TraceSpan;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.DependencyResolver;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Controller;

/**
 * A REST API for information used to provision new video cameras before they enter
 * standard fleet management.
 */
@Controller
@PssPermissionRequired(type = ApiAuthType.NONE_DEVICE)
@Path("/production")
public class ProductionResource extends PssRootResource {

    private static final Log LOG = Log.makeLog();
    /**
     * Keyed by AuditLocation.toString() and static, so every resource instance sees the same
     * assignments; a new check-serial at a location sends the previous entry's device back to base
     * before replacing it.
     */
    private static final ConcurrentHashMap<String, DeviceController> activeTouchAssign = new ConcurrentHashMap<>();

    private final DependencyResolver dependencyResolver;
    public ProductionResource(DependencyResolver dependencyResolver) {
        this.dependencyResolver = dependencyResolver;
    }

    /**
     * Builds the eeprom image: a request with serialNumber uses the V1 format, otherwise
     * serialNumber2 and versionMax use V2, and validation guarantees one of these sets is present.
     * The device id reported by the generator is then looked up read-only and registered through
     * configureDevice only if absent, so a repeated call for the same serial reuses the existing
     * record. A generator failure or a failed device creation becomes HTTP 500.
     */
    @POST
    @Path("/create-eeprom")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public byte[] getSerialBlob(CreateEepromAdto request) {
        validateCreateEeprom(request);
        MkPss2Eeprom mkpss2eeprom;
        String serialNumber = null;
        try {
            mkpss2eeprom = new MkPss2Eeprom();
        } catch (FileNotFoundException e) {
            LOG.error(e, "Failed to find mkpss2eeprom executable");
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
        try {
            // serialNumber takes priority, so if both serial fields are set, serialNumber2 and
            // versionMax are ignored.
            if (request.serialNumber != null) {
                serialNumber = request.serialNumber;
                mkpss2eeprom.mkEepromV1(serialNumber);
            } else {
                serialNumber = request.serialNumber2;
                mkpss2eeprom.mkEepromV2(serialNumber, request.versionMax);
            }
        } catch (MkPss2Eeprom.MkPss2EepromException e) {
            LOG.error(e, "Failure while making eeprom for %s", serialNumber);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        } finally {
            // Runs in finally, so the generator's stderr is logged whether or not it succeeded,
            // including just before the 500 is thrown.
            LOG.error("\n### MKPSS2EEPROM STDERR ###\n%s", mkpss2eeprom.getStdErr());
        }

        Device device;
        // The read-only context is closed before configureDevice runs, so the lookup and the
        // creation happen in separate contexts.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            device = ctxt.db.devices.find(mkpss2eeprom.getDid());
            if (device != null) {
                LOG.info("Device %s already exists in database", mkpss2eeprom.getDid());
            }
        }
        if (device == null) {
            DeviceMetadata deviceMetadata = new DeviceMetadata(mkpss2eeprom.getDid(),
                mkpss2eeprom.getDid(), 0, false);
            device = getLogic().configureDevice(deviceMetadata);
            if (device == null) {
                LOG.error("Failed to create device record in database");
                throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
            }
        }
        return mkpss2eeprom.getEeprom();
    }

    /**
     * Accepts either serialNumber2 with versionMax, or serialNumber alone, and a null body fails
     * with noData(). Because serialNumber2 is checked first, {serialNumber:"A", serialNumber2:"B"}
     * without versionMax is rejected with 400, even though getSerialBlob would then use
     * serialNumber.
     */
    private void validateCreateEeprom(CreateEepromAdto adto) {
        if (adto == null) {
            throw noData();
        }
        if (adto.serialNumber2 == null) {
            if (adto.serialNumber == null) {
                throw badRequest("No serial number in request");
            }
        } else {
            if (adto.versionMax == null) {
                throw badRequest("No max version in request");
            }
        }
    }

    /**
     * Request body for create-eeprom; validateCreateEeprom decides which combinations of these
     * fields are accepted.
     */
    public static class CreateEepromAdto {
        public String serialNumber;
        public String serialNumber2;
        public Integer versionMax;
    }

    /**
     * Checks run in order: device id, a registered device controller, then the sanitized filename,
     * and each failure is a 400 before anything is stored. A video record is then saved or updated
     * for the device and filename. The upload continues only when the callback finds that record's
     * content not yet okay, so re-uploading an already imported file returns without reading the
     * body. After the audit entry, the body is streamed into ImportFileUtil with the declared
     * Content-Length; a too-large abandon maps to 413, and any other unfinished state or an
     * interruption maps to 500.
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public void importVideo(
            @QueryParam("deviceId") String deviceId,
            @QueryParam("filename") String rawFilename,
            InputStream videoContent) {
        if (StringUtil.isEmpty(deviceId)) {
            String error = "No device id";
            LOG.error(error);
            throw badRequest(error);
        }

        Logic logic = getLogic();
        DeviceController dc = logic.deviceLogic().findDeviceController(deviceId);
        if (dc == null) {
            throw badRequest("Device not found");
        }

        // The raw query value is sanitized before the emptiness check, so a name that sanitizes to
        // empty is rejected the same way as a missing one.
        String filename = FileUtil.sanitizeFilename(rawFilename);
        if (StringUtil.isEmpty(filename)) {
            String error = "No filename";
            LOG.error(error);
            throw badRequest(error);
        }

        // make video record

        Date startTime = new Date();
        Device device = dc.getDevice(); assert device != null;

        // A one-element array lets the lambda record its decision, because captured locals must be
        // effectively final; if the callback is never invoked it stays false and the file is
        // treated as already existing.
        boolean[] proceed = {false};
        VideoFileUpdater videoFileUpdater = dependencyResolver.getInstanceOf(VideoFileUpdater.class);
        VideoFile videoFile = videoFileUpdater.saveOrUpdateForImportedFile(device, filename, null, startTime, null, false, null, vf -> {
            proceed[0] = !vf.isContentOkay();
            return proceed[0];
        });
        if (!proceed[0]) {
            LOG.warn("File already exists %s %s", filename, device);
            return;
        }
        AuditLogger auditLogger = dependencyResolver.getInstanceOf(AuditLogger.class);
        auditLogger.log(new AuditEntryBuilder().withAuditSession(AuditSession.SYSTEM)
            .withAffectedVideo(videoFile).withAffectedDevice(device),
            AuditTemplateType.PRODUCTION_RESOURCE_IMPORT_FILE_METADATA, filename);

        // move file

        HttpServletRequest request = getHttpRequest();
        long length = request.getContentLengthLong();

        // getContentLengthLong returns -1 when the request carries no Content-Length header, for
        // example a chunked upload; the declared length is what importFile receives.
        if (length == -1) {
            String error = "Uploads must specify Content-Length header";
            LOG.error(error);
            throw badRequest(error);
        }

        try {
            DeviceController deviceController = logic.deviceLogic().findOrAddDeviceController(deviceId);
            // Imports under videoFile.getName(), the name of the saved record, rather than the
            // request's filename.
            DownloadImpl importFile = ImportFileUtil.importFile(deviceController, videoFile.getName(), length, videoContent,
                null, null, null);
            if (importFile.getState() != DownloadState.sDone) {
                // FileTooLarge is the one abandon cause with its own status (413); every other
                // unfinished state reports the import status text with a 500.
                if (importFile.getAbandonCause() == DownloadStatus.AbandonCause.FileTooLarge) {
                    String error = "Import video too large";
                    LOG.error(error);
                    throw new WebApplicationException(Response
                        .status(Response.Status.REQUEST_ENTITY_TOO_LARGE)
                        .entity(error)
                        .build());
                }
                String error = String.format("Failed to import video, import status %s", importFile.getStatus());
                LOG.error(error);
                throw new WebApplicationException(Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(error)
                    .build());
            }
        } catch (InterruptedException e) {
            String error = "Upload interrupted";
            LOG.error(e, error);
            throw new WebApplicationException(Response
                .status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(error)
                .build());
        }
    }

    @POST
    @Path("/check-serial")
    public SerialCheckResultAdto checkSerialNumber(SerialCheckAdto data) {
        Logic logic = getLogic();
        // This is a linear scan over all devices; if several devices share a serial, the first one
        // in getAllDevices order is used.
        DeviceController controller = logic.deviceLogic().getAllDevices().stream()
            .filter(dc -> StringUtil.areEqual(data.serial, dc.getSerialNumber()))
            .findFirst().orElse(null);
        if (controller == null) {
            return serialCheckError("No device with serial " + data.serial);
        }
        AuditLocation currentLocation = controller.getCurrentDeviceLocation();
        if (currentLocation == null) {
            return serialCheckError("Device with serial " + data.serial + " is not connected to VideoManager");
        }
        if (!StringUtil.areEqual(data.dockControllerId, currentLocation.getDockControllerDid())) {
            return serialCheckError("Device with serial " + data.serial + " is connected at a different location (" + currentLocation + ")");
        }
        String location = currentLocation.toString();
        // The key is the location's string form, the same string handed to
        // ProductionTouchAssignInitiator, so its badge callbacks remove exactly this entry.
        DeviceController currentlyActiveAtLocation = activeTouchAssign.get(location);
        if (currentlyActiveAtLocation != null) {
            LOG.info("Returning %s to base", currentlyActiveAtLocation.getDid());
            currentlyActiveAtLocation.requestReturnToBase(true, true, false, () -> {});
        }
        // The entry now points at this controller until a badge callback removes it or a later
        // check at the same location replaces it.
        activeTouchAssign.put(location, controller);
        PssUserOrGroup operator = logic.userAndGroupLogic().findPssUser(data.operator);
        if (operator == null) {
            return serialCheckError("User " + data.operator + " does not exist");
        }
        try {
            // Waits the configured time before starting, so the device sent back to base above has
            // time to leave the touch-assign.
            Thread.sleep(logic.getInitSettings().getProductionSerialCheckWaitTimeMs());
        } catch (InterruptedException e) {
            LOG.error("Interrupted while waiting for previous device to return", e);
            return serialCheckError("Error while checking device");
        }
        TraceSpan span = logic.traceRecorder("checkSerialNumber").startSpan("ProductionResource.checkSerialNumber");
        deviceLogic().productionMode_touchAssignDevice(
            controller,
            operator,
            new ProductionTouchAssignInitiator(location),
            getAuditSession(),
            span);
        // found is set true only here; every error response leaves it false.
        SerialCheckResultAdto response = new SerialCheckResultAdto();
        response.found = true;
        return response;
    }

    /**
     * Used by each failing check in checkSerialNumber. The delay matches the wait on the success
     * path, and an interrupt just ends the wait early and still returns the error.
     */
    private SerialCheckResultAdto serialCheckError(String error) {
        SerialCheckResultAdto result = new SerialCheckResultAdto();
        result.error = error;
        try {
            // Delay the error response by the configured wait time.
            Thread.sleep(getLogic().getInitSettings().getProductionSerialCheckWaitTimeMs());
        } catch (InterruptedException ignored) {
        }
        return result;
    }

    /**
     * Receives callbacks from the touch-assign flow. It is an inner class so it can reach
     * getLogic(). Only badge removal or return clears the location's entry; the success and
     * failure notifications do nothing.
     */
    private class ProductionTouchAssignInitiator implements TouchAssignInitiator<DeviceController> {

        String location;
        Instant start;

        ProductionTouchAssignInitiator(String location) {
            this.location = location;
            start = DateUtil.getInstant();
        }

        @Override
        public String getName() {
            return "production-test-serial-check";
        }

        @Override
        public Instant getStartTime() {
            return start;
        }

        @Override
        public boolean isDeviceInScope(DeviceController device) {
            // Accepts any device, because the controller to assign is passed in directly.
            return true;
        }

        @Override
        public long getCollectBadgeTimeoutMs() {
            // The badge-collection timeout comes from the production beep-duration setting.
            return getLogic().getInitSettings().getProductionSerialCheckBeepDurationMs();
        }

        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public void notifyAssignSuccessful() {
        }

        @Override
        public void notifyFailed() {
        }

        @Override
        public void notifyBadgeRemoved(DeviceController device) {
            // Removes by key only, so if a newer check has already replaced the entry at this
            // location, that newer entry is removed as well.
            activeTouchAssign.remove(location);
        }

        @Override
        public void notifyBadgeReturned(DeviceController device) {
            activeTouchAssign.remove(location);
        }

        @Override
        public void notifySuccess() {
        }
    }

    /**
     * Request body for check-serial: serial is matched against device serial numbers,
     * dockControllerId against the current location's dock controller id, and operator is looked
     * up as a user.
     */
    public static class SerialCheckAdto {
        String serial;
        String dockControllerId;
        String operator;
    }

    /**
     * found is true only on success; otherwise error holds the message.
     */
    public static class SerialCheckResultAdto {
        boolean found;
        String error;
    }

}
