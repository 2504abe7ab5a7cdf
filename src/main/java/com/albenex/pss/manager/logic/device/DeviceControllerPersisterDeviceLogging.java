/*
 * Builds one DEVICE_INFO audit entry listing a device's hardware revision, hardware ids, firmware,
 * additional firmware, storage, self-diagnosed faults and FIPS status. When the controller's
 * battery id maps to a bad-battery code, it also records a battery status event.
 * doLogForDeviceInfo runs the small append helpers in order on one StringBuilder and then writes
 * the result to the audit log.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.BatteryStatusEvent;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceSelfDiagnosedErrors;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.AdditionalFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceSelfDiagnosedErrorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.FipsStatusAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.List;
import java.util.stream.Collectors;

class DeviceControllerPersisterDeviceLogging {
    /**
     * The text has the form "hwRev=R, hwIds=H, firmware=F, type=version, storage=S, faults=a,b,
     * fipsStatus=Enabled". Each part after hwRev is left out when its value is null or empty.
     */
    static void doLogForDeviceInfo(Device dbDevice, Device currentDevice, DeviceController controller) {
        StringBuilder sb = new StringBuilder();
        sb.append("hwRev=").append(controller.getHardwareRevision());

        appendHwIds(controller.getHwIds(), sb);
        appendFirmwareVersion(controller.getDisplayVersion(), sb);
        appendFirmwares(controller.getAdditionalFirmware(), sb);
        appendStorage(controller.getStorageDescription(), sb);
        appendSelfDiagnosedErrors(currentDevice.getSelfDiagnosedErrors(),
                sb);

        // The battery check needs a non-empty battery id. It opens its own context and commits
        // separately from the audit entry.
        if (StringUtil.isNotEmpty(controller.getBatteryId())) {
            writeEventIfBadBatteryCodeForThisDevice(dbDevice, controller);
        }
        addFips(controller, sb);

        controller.getLogic().auditLogic().logAudit(new AuditEntryBuilder()
                .withAuditSession(AuditSession.SYSTEM)
                .withSafeAffectedDevice(dbDevice)
                .withLocation(controller.getAuditLocation()),
                AuditTemplateType.DEVICE_INFO,
                sb.toString());
    }

    private static void appendHwIds(String hwIds, StringBuilder sb) {
        if (hwIds != null) {
            sb.append(", hwIds=").append(hwIds);
        }
    }

    private static void appendFirmwareVersion(String firmwareVersion, StringBuilder sb) {
        if (firmwareVersion != null) {
            sb.append(", firmware=").append(firmwareVersion);
        }
    }

    /**
     * Each additional firmware is appended as ", type=version".
     */
    private static void appendFirmwares(List<AdditionalFirmwareAdto> addfws, StringBuilder sb) {
        if (addfws != null) {
            for (AdditionalFirmwareAdto afw : addfws) {
                sb.append(", ").append(afw.type).append("=").append(afw.version);
            }
        }
    }

    private static void appendStorage(String storage, StringBuilder sb) {
        if (storage != null) {
            sb.append(", storage=").append(storage);
        }
    }

    private static void appendSelfDiagnosedErrors(DeviceSelfDiagnosedErrors errs, StringBuilder sb) {
        // Error keys are joined with commas. Example: keys A and B give ", faults=A,B". A null or
        // empty list adds nothing.
        if (errs != null && errs.errors != null && !errs.errors.isEmpty()) {
            sb.append(", faults=").append(errs.errors.stream().map(DeviceSelfDiagnosedErrorAdto::getErrorKey).collect(Collectors.joining(",")));
        }
    }

    private static void addFips(DeviceController controller, StringBuilder sb) {
        // Added only when the optional FIPS feature is present and the external agent controller
        // reports a status.
        if (PssOptionalFeature.hasFips()) {
            ExternalAgentDeviceController eaController = controller.getExternalAgentController();
            if (eaController != null && eaController.getFipsStatus() != null) {
                sb.append(", fipsStatus=").append(getFipsStatusString(eaController.getFipsStatus()));
            }
        }
    }

    private static String getFipsStatusString(FipsStatusAdto status) {
        // A device without FIPS capability reports "Not supported" whatever its enabled flag.
        if (!status.isFipsCapable()) {
            return "Not supported";
        }
        return status.enabled ? "Enabled" : "Not enabled";
    }

    private static void writeEventIfBadBatteryCodeForThisDevice(Device dbDevice, DeviceController dc) {
        try (PssHibernateThreadContext ctxt = dc.getLogic().getContext()) {
            // An id with no mapped code yields an empty Optional, so nothing is saved, though the
            // commit still runs.
            BatteryStatusEvent.BadBatteryId.mapIdToCode(dc.getBatteryId())
                    .ifPresent(
                            badStatus -> ctxt.db.batteryStatusEvent
                                    .save(new BatteryStatusEvent(dbDevice, DateUtil.getNow(), badStatus)));
            ctxt.commit();
        }
    }

}
