/*
 * Builds the web API's view of one device from a DeviceController. The static create method reads
 * the controller once and copies or derives each public field. The detailed flag adds hardware,
 * network, profile, GPIO and affinity data; without it those fields stay null. Two private helpers
 * derive the self-diagnosed error keys and the revision string. equals, hashCode and toString work
 * over the filled-in fields, so two snapshots built from unchanged controller state compare equal
 * field by field.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.PssOptionalFeature;
import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.ChargedStatus;
import com.albenex.pss.manager.logic.device.ChassisTypeUtil;
import com.albenex.pss.manager.logic.device.DeviceAlertLevel;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceProfileSummary;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceController;
import com.albenex.pss.manager.logic.device.security.DeviceSecurityStatusEvaluation;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DeviceSelfDiagnosedErrors;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.FipsStatusAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@SuppressWarnings("PMD.DataClass")
public class DeviceAdto {

    @Schema(description = "Device ID (DID)")
    public String id;
    @Schema(description = "Device name (Short ID)")
    public String name;
    @Schema(description = "Device status")
    public DeviceStatus.SimpleWebStatus status;
    @Schema(description = "Device full status")
    public String fullStatus;
    /**
     * Filled from the controller's notes by create; the explicit null is only the starting value.
     */
    @Schema(description = "Device custom status")
    public String customStatus = null;
    @Schema(description = "Device charge status")
    public BatteryStatus.SimpleWebChargeStatus chargeStatus;
    /**
     * Nullable; toString prints "Not available" in its place when it is null.
     */
    @Schema(description = "Device charge percentage")
    public Integer chargePercentage;
    @Schema(description = "Device percentage source")
    public String percentageSource;
    @Schema(description = "Device has reached the configured Battery Life Extender charge cap")
    public boolean batteryLifeExtenderChargeLimitReached;
    @Schema(implementation = UserNameAdto.class, description = "Device operator")
    public UserNameAdto operator;
    @Schema(description = "Device current location."
            + " This can be the connected Dock Controller name, a WiFI SSID, a basestation name, or USB.")
    public String location;
    @Schema(description = "Device current location is wireless - WiFI")
    public Boolean wirelesslyConnected;
    /**
     * create sets this only when there is no current location, so at most one of location and
     * lastLocation comes from the controller.
     */
    @Schema(description = "Device last known location."
            + " This can be the connected Dock Controller name, a WiFI SSID, a basestation name, or USB."
            + "  This is not set if location is set.")
    public String lastLocation;
    /**
     * Only set when the simple status is Downloading; for every other status it stays null.
     */
    @Schema(description = "Device footage download percentage")
    public Integer percentDownloaded;
    @Schema(description = "Device error state")
    public String error;
    /**
     * Stored exactly as the caller passes it to create and compared in equals, but left out of the
     * published schema.
     */
    @Hidden
    public String allowedActions;
    @Schema(description = "Is device recording")
    public Boolean recording;
    /**
     * Defaults to false and becomes true only when the controller reports the WS stream
     * availability.
     */
    @Schema(description = "The device has a live stream available to view.")
    public boolean liveStreamAvailable;
    @Schema(description = "The device operator has triggered an escalation")
    public boolean escalated;
    @Schema(description = "Escalation has been hushed (discreet escalation) for this device")
    public boolean hushedEscalation;
    @Schema(description = "Device serial number")
    public String serialNumber;
    @Schema(description = "Device type")
    public AuditDeviceType deviceType;
    @Schema(description = "Device group")
    public DeviceStatusFilter.DeviceFilterGroup deviceGroup;
    @Schema(description = "Device group name")
    public String deviceGroupName;
    @Schema(description = "Device firmware version")
    public String firmware;
    @ArraySchema(schema = @Schema(implementation = AdditionalFirmwareAdto.class, description = "Additional firmware versions used by the device"))
    public List<AdditionalFirmwareAdto> additionalFirmware;
    @Schema(description = "Is touch (RFID) assign enabled for this device")
    public Boolean touchAssign;
    @Schema(description = "Is auto upgrade enabled for this device")
    public Boolean autoUpgrade;
    @Schema(description = "Target firmware image for auto upgrade")
    public Long autoUpgradeTarget;
    @Schema(description = "Target firmware image name for auto upgrade")
    public String autoUpgradeTargetName;
    @Schema(description = "Is this device running the VideoManager default firmware version")
    public Boolean isRunningDefaultFirmware;
    @Schema(implementation = GeoFixEntryAdto.class, description = "The current geo location of the device.")
    public GeoFixEntryAdto locationEntry;
    /**
     * Looked up only when the current geo fix is null, so the two geo fields are never both filled
     * by create.
     */
    @Schema(implementation = GeoFixEntryAdto.class, description = "The last known geo location of the device."
            + " This is not set if locationEntry is set.")
    public GeoFixEntryAdto lastLocationEntry;
    @Hidden
    public DeviceAlertLevel alertLevel;
    @Schema(description = "If the device is communicating via the VB Companion app, "
            + "then this is the ID of the device running the VB companion.")
    public String externalId;
    @Schema(description = "Timestamp for current device live stream start. Null if not streaming.")
    public Date streamingSince;
    /**
     * Seconds from streamingSince to the moment create ran, so the value is fixed at build time
     * and does not advance afterwards.
     */
    @Hidden
    public Long streamingDuration;

    @Schema(description = "ICCID of the device's sim card.")
    public String iccid;
    @Schema(description = "Device IMEI 1.")
    public String imei1;
    @Schema(description = "Device IMEI 2.")
    public String imei2;
    @Schema(description = "Device eSIM EID.")
    public String eSimEid;
    @Schema(description = "Device Sim Status.")
    public ExternalAgentDeviceController.SimStatus simStatus;
    @Schema(description = "Device Sim number of PIN or PUK retries left")
    public Integer simRetriesRemaining;
    @Schema(implementation = UserNameAdto.class, description = "Device pre-assigned operator")
    public UserNameAdto preAssignedOperator;


    /**
     * This field and the ones below marked "detailed fetch" are only filled when create is called
     * with detailed set to true.
     */
    @Schema(description = "Device hardware revision. Only included in detailed fetch")
    public String revision;
    @Schema(description = "Device chassis type. Only included in detailed fetch")
    public String chassis;
    @Schema(description = "Device battery ID. Only included in detailed fetch")
    public String batteryId;
    @Schema(description = "Device storage description. Only included in detailed fetch")
    public String storage;
    @Schema(description = "Device access control key description. Only included in detailed fetch")
    public String accessControlKey;
    @Schema(description = "Is the device configured to use a static IP address. Only included in detailed fetch")
    public Boolean hasStaticIp;
    @Schema(implementation = StaticIpAddressConfigAdto.class, description = "Device static IP address configuration. Only included in detailed fetch")
    public StaticIpAddressConfigAdto staticIpConfig;
    @Schema(description = "Timestamp for time device was last connected to VideoManager.")
    public Date lastSeenTime;
    @Hidden
    public DeviceProfileSummary profiles;
    @Schema(description = "Database ID for remote site this device belongs to. Only included in detailed fetch")
    public Long remoteSiteId;
    @Schema(description = "Device auto upgrade status")
    public DeviceStatus.AutoUpgradeStatus autoUpgradeStatus;
    @Hidden
    public List<DeviceGpioAdto> gpios;
    @Schema(implementation = UserNameAdto.class, description = "Operator this device has affinity with. Only included in detailed fetch")
    public UserNameAdto userAffinity;
    @Schema(description = "Anonymous live stream URL")
    public String anonLink;
    @Schema(description = "Does this device require service")
    public Boolean serviceRequired;
    /**
     * create never sets this field, so it stays null on every object built there, although equals
     * and hashCode still include it.
     */
    @Hidden
    public Boolean clearAssignedOperator;
    /**
     * create always fills this with a list, which is empty when the controller has no diagnosed
     * errors.
     */
    @ArraySchema(schema = @Schema(description = "Battery or selfTest error codes"))
    public List<String> selfDiagnosedErrors;
    public FipsStatusAdto fipsStatus;
    @Schema(description = "Does this device require maintenance")
    public Boolean maintenanceRequired;
    @Schema(description = "Certificate security verification result")
    public CertificateSecurityResultAdto security;
    /**
     * Holds the literal "Unknown" when the controller has no usable address, rather than null.
     */
    @Schema(description = "Wifi mac address")
    public String wifiMacAddress;
    @Schema(description = "Device is docked")
    public Boolean docked;

    /**
     * Builds the snapshot in one pass over the controller. The caller supplies
     * allowedActionsString and anonLink, which are copied as given. Fields that depend on optional
     * controller data stay null when that data is absent.
     */
    public static DeviceAdto create(DeviceController controller, boolean detailed, UiBundle.Accessor uiResources, String allowedActionsString, String anonLink)
    {
        DeviceAdto device = new DeviceAdto();
        device.id = controller.getDid();
        device.name = controller.getDisplayId();
        // Defaults to Unknown so that status is never null, even when the controller has no
        // DeviceStatus; the canHaveChargeStatus call further down relies on this.
        device.status = DeviceStatus.SimpleWebStatus.Unknown;
        device.customStatus = controller.getNotes();
        // A current geo fix takes priority. The most recent fix is fetched only as a fallback.
        device.locationEntry = controller.getCurrentGeoFix();
        if (device.locationEntry == null) {
            device.lastLocationEntry = controller.getMostRecentGeoFix();
        }
        device.alertLevel = controller.getAlertLevel();
        device.serviceRequired = controller.isServiceRequired();
        device.externalId = controller.getExternalId();
        device.maintenanceRequired = controller.isMaintenanceRequired();

        AuditLocation dloc = controller.getCurrentDeviceLocation();
        // A current location fills location. Otherwise the last known location is formatted into
        // lastLocation, so a device that is currently connected never reports a last location.
        if (dloc != null)
        {
            device.location = AuditLocation.toString(uiResources, dloc);
        } else {
            dloc = controller.getLastKnownDeviceLocation();
            device.lastLocation = AuditLocation.toString(uiResources, dloc);
        }
        DeviceStatus deviceStatus = controller.getStatus();
        if (deviceStatus != null)
        {
            device.status = deviceStatus.getSimpleWebStatus();
            // The download percentage is only meaningful while downloading, so it is read only in
            // that state.
            if (device.status == DeviceStatus.SimpleWebStatus.Downloading) {
                device.percentDownloaded = deviceStatus.getTotalPercentDownloaded();
            }
        }
        device.wirelesslyConnected = controller.isConnectedOverWifi();
        device.docked = controller.isDocked();

        PssUserOrGroup assignedOperator = controller.getAssignedOperator();
        // The full text status is built from the raw DeviceStatus, which may be null. It includes
        // the assigned operator's name, or null when no operator is assigned, and the
        // service-required flag.
        device.fullStatus =
                DeviceStatus.toString(deviceStatus, false, null, assignedOperator == null ? null : assignedOperator.toString(), uiResources, controller.isServiceRequired());
        // Charge status is reported only when the simple status allows it; every other status
        // forces NotCharging. A Charged state whose charged status is reduced_high_temp becomes
        // the separate ChargedReducedHighTemp value. For example, Charged plus reduced_high_temp
        // gives ChargedReducedHighTemp, while Charged with any other charged status stays Charged.
        if (device.status.canHaveChargeStatus()) {
            if(controller.getChargeStatus().getSimpleWebStatus() == BatteryStatus.SimpleWebChargeStatus.Charged
                    && controller.getChargeStatus().getChargedStatus() == ChargedStatus.reduced_high_temp) {
                device.chargeStatus = BatteryStatus.SimpleWebChargeStatus.ChargedReducedHighTemp;
            } else {
               device.chargeStatus = controller.getChargeStatus().getSimpleWebStatus();
            }
        } else {
            device.chargeStatus = BatteryStatus.SimpleWebChargeStatus.NotCharging;
        }
        device.chargePercentage = controller.getBatteryPercentage();
        device.percentageSource = controller.getBatteryPercentageSource();
        device.batteryLifeExtenderChargeLimitReached = controller.isBatteryLifeExtenderChargeLimitReached();
        // operator stays null for unassigned devices; fullStatus above already received null in
        // that case.
        if (assignedOperator != null) {
            device.operator = new UserNameAdto(assignedOperator);
        }

        device.allowedActions = allowedActionsString;

        device.serialNumber = controller.getSerialNumber();

        device.deviceType = controller.getAuditDeviceType();
        // The group is derived from the device type just set, so this line must follow the
        // deviceType assignment.
        device.deviceGroup = DeviceStatusFilter.DeviceFilterGroup.of(device.deviceType);
        device.recording = controller.isRecording();

        // Only WS marks a live stream as available. Every other availability value falls through
        // and leaves the default false.
        switch(controller.getStreamAvailability()) {
        case WS:
            device.liveStreamAvailable = true;
            break;
        }
        device.escalated = controller.isEscalated();
        device.hushedEscalation = controller.isHushed();

        device.firmware = controller.getDisplayVersion();
        device.isRunningDefaultFirmware = controller.isRunningDefaultImage();
        device.additionalFirmware = controller.getAdditionalFirmware();
        device.touchAssign = controller.getTouchAssignEnabled();
        device.autoUpgrade = controller.isFirmwareAutoUpgradeEnabled();
        DeviceImage target = controller.getFirmwareAutoUpgradeTarget();
        // The target id and name are set together, or both stay null when no auto-upgrade target
        // exists.
        if (target != null) {
            device.autoUpgradeTarget = target.getId();
            device.autoUpgradeTargetName = target.getName();
        }
        // The pre-assigned operator is wrapped only when the controller reports a pre-assignment.
        if(controller.isPreAssigned()) {
            device.preAssignedOperator = new UserNameAdto(controller.getPreAssignedOperator());
        }
        device.autoUpgradeStatus = controller.getAutoUpgradeStatus();
        device.iccid = controller.getIccid();
        device.imei1 = controller.getImei1();
        device.imei2 = controller.getImei2();
        device.eSimEid = controller.getESimEid();
        device.simStatus = controller.getSimStatus();
        device.simRetriesRemaining = controller.getSimRetriesRemaining();
        device.lastSeenTime = controller.getLastSeenTime();

        // Detailed-only data. When detailed is false, these fields, including hasStaticIp, remain
        // null rather than false.
        if (detailed) {
            device.revision = getHardwareRevision(controller);
            String chassisType = controller.getChassisType();
            // The raw chassis type is converted to readable text only when present; otherwise
            // chassis stays null.
            if (chassisType != null)
                device.chassis = ChassisTypeUtil.getUserReadableChassisType(chassisType);
            device.batteryId = controller.getBatteryId();
            device.storage = controller.getStorageDescription();
            device.accessControlKey = controller.getAdvertisedShareableKeyDescription();
            // In a detailed fetch hasStaticIp is always a definite true or false, and the
            // configuration object is built only for true.
            if (controller.getStaticIpAddressConfig() != null) {
                device.hasStaticIp = true;
                device.staticIpConfig = new StaticIpAddressConfigAdto(controller.getStaticIpAddressConfig());
            } else {
                device.hasStaticIp = false;
            }
            device.profiles = controller.getProfiles();
            VdsSiteController site = controller.getRemoteSiteController();
            // remoteSiteId is set only when the device belongs to a remote site controller.
            if (site != null) {
                device.remoteSiteId = site.getId();
            }
            device.gpios = controller.getGpioStates();
            PssUserOrGroup userAffinity = controller.getUserAffinity();
            if (userAffinity != null) {
                device.userAffinity = new UserNameAdto(userAffinity);
            }
        }

        // The controller's start instant is converted to a Date. The duration is then measured
        // against the current time, so a stream that began 90 seconds earlier gives about 90 as
        // elapsed by DateUtil.secondsElapsed.
        if(controller.getStreamingSince() != null ) {
            device.streamingSince = Date.from(controller.getStreamingSince());
            device.streamingDuration = DateUtil.secondsElapsed(device.streamingSince, new Date());
        }

        // A null anonLink leaves the field at its default null.
        if(anonLink != null) {
            device.anonLink = anonLink;
        }

        // Computed for every fetch, detailed or not.
        device.selfDiagnosedErrors = getSelfDiagnosedErrorCodes(controller);

        // FIPS status is reported only when the licence has the FIPS feature and the device has an
        // external-agent controller.
        if (PssOptionalFeature.hasFips()) {
            ExternalAgentDeviceController eaController = controller.getExternalAgentController();
            if (eaController != null) {
                device.fipsStatus = eaController.getFipsStatus();
            }
        }
        DeviceSecurityStatusEvaluation securityEvaluation = controller.getSecurityStatusEvaluation();
        // Security results are exposed only when the evaluation exists and has enough information
        // to give a status. The pending-media flag is passed along with the evaluation.
        if(securityEvaluation != null && securityEvaluation.hasInformationForStatus()) {
            device.security = new CertificateSecurityResultAdto(securityEvaluation, controller.isMediaFilesPending());
        }

        // Null and blank addresses both become "Unknown"; for example, an address of "  " is
        // reported as "Unknown".
        if(controller.getWifiMacAddress() != null && !controller.getWifiMacAddress().isBlank()) {
            device.wifiMacAddress = controller.getWifiMacAddress();
        } else {
            device.wifiMacAddress = "Unknown";
        }
        // Uses the device's own group, or the default group when it has none.
        device.deviceGroupName = controller.getDeviceGroupOrDefaultGroup().getName();
        return device;
    }

    /* Returns the error keys of the device's self diagnosed errors */
    private static List<String> getSelfDiagnosedErrorCodes(DeviceController controller) {
        // A missing diagnosis object or a missing error list both give an empty list. Otherwise
        // each error is mapped to its key in the original order, so create always stores a
        // non-null list.
        DeviceSelfDiagnosedErrors diagnosed = controller.getDeviceSelfDiagnosedErrors();
        if (diagnosed != null && diagnosed.errors != null) {
            return diagnosed.errors.stream()
                    .map(err -> err.getErrorKey())
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    private static String getHardwareRevision(DeviceController device) {
        String rev = device.getHardwareRevision();
        if (device.getHwIds() != null)
            rev += " [" + device.getHwIds() + "]";
        return rev;
    }

    /**
     * A short summary covering identity, status, charge, download progress and errors only.
     */
    @Override
    public String toString()
    {
        // A null chargePercentage is printed as "Not available" rather than "null".
        return "DeviceAdto [id=" + id + ", name=" + name + ", status=" + status
                + ", chargeStatus=" + chargeStatus + ", chargePercentage=" + (chargePercentage != null ? chargePercentage : "Not available")
                + ", percentDownloaded=" + percentDownloaded + ", error=" + error
                + ", self diagnosed errors = " + selfDiagnosedErrors + "]";
    }

    /**
     * Combines a fixed list of fields through ObjectUtil.hashCode.
     */
    @Override
    public int hashCode()
    {
        return ObjectUtil.hashCode(
                chargeStatus,
                chargePercentage,
                batteryLifeExtenderChargeLimitReached,
                error,
                id,
                percentDownloaded,
                status,
                customStatus,
                fullStatus,
                location,
                deviceGroupName,
                serialNumber,
                revision,
                chassis,
                firmware,
                additionalFirmware,
                storage,
                touchAssign,
                accessControlKey,
                recording,
                liveStreamAvailable,
                escalated,
                name,
                operator,
                lastLocation,
                allowedActions,
                hasStaticIp,
                staticIpConfig,
                clearAssignedOperator,
                preAssignedOperator,
                serviceRequired,
                selfDiagnosedErrors,
                maintenanceRequired);
    }

    /**
     * Requires the exact same runtime class, then checks field by field and returns false at the
     * first difference. Enum fields and primitives are compared directly; the other fields go
     * through ObjectUtil.areEqual.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeviceAdto other = (DeviceAdto)obj;
        if (chargeStatus != other.chargeStatus)
            return false;
        if (chargePercentage != other.chargePercentage)
            return false;
        if (batteryLifeExtenderChargeLimitReached != other.batteryLifeExtenderChargeLimitReached) {
            return false;
        }
        if (!ObjectUtil.areEqual(id, other.id))
            return false;
        if (!ObjectUtil.areEqual(error, other.error))
            return false;
        if (!ObjectUtil.areEqual(allowedActions, other.allowedActions))
            return false;
        if (!ObjectUtil.areEqual(name, other.name))
            return false;
        if (!ObjectUtil.areEqual(percentDownloaded, other.percentDownloaded))
            return false;
        if (status != other.status)
            return false;
        if (!ObjectUtil.areEqual(fullStatus, other.fullStatus))
            return false;
        if (!ObjectUtil.areEqual(location, other.location))
            return false;
        if (!ObjectUtil.areEqual(lastLocation, other.lastLocation))
            return false;
        if (!ObjectUtil.areEqual(deviceGroupName, other.deviceGroupName))
            return false;
        if (!ObjectUtil.areEqual(serialNumber, other.serialNumber))
            return false;
        if (!ObjectUtil.areEqual(revision, other.revision))
            return false;
        if (!ObjectUtil.areEqual(chassis, other.chassis))
            return false;
        if (!ObjectUtil.areEqual(firmware, other.firmware))
            return false;
        if (!ObjectUtil.areEqual(additionalFirmware, other.additionalFirmware))
            return false;
        if (!ObjectUtil.areEqual(storage, other.storage))
            return false;
        if (!ObjectUtil.areEqual(touchAssign, other.touchAssign))
            return false;
        if (!ObjectUtil.areEqual(autoUpgrade, other.autoUpgrade))
            return false;
        if (!ObjectUtil.areEqual(autoUpgradeTarget, other.autoUpgradeTarget))
            return false;
        if (!ObjectUtil.areEqual(autoUpgradeTargetName, other.autoUpgradeTargetName))
            return false;
        if (!ObjectUtil.areEqual(autoUpgradeStatus, other.autoUpgradeStatus))
            return false;
        if (!ObjectUtil.areEqual(customStatus, other.customStatus))
            return false;
        if (!ObjectUtil.areEqual(accessControlKey, other.accessControlKey))
            return false;
        if (!ObjectUtil.areEqual(recording, other.recording))
            return false;
        if (!ObjectUtil.areEqual(liveStreamAvailable, other.liveStreamAvailable))
            return false;
        if (escalated != other.escalated)
            return false;
        if (!ObjectUtil.areEqual(hasStaticIp, other.hasStaticIp))
            return false;
        if (!ObjectUtil.areEqual(staticIpConfig, other.staticIpConfig))
            return false;
        if (!ObjectUtil.areEqual(operator, other.operator))
            return false;
        if (!ObjectUtil.areEqual(preAssignedOperator,other.preAssignedOperator))
            return false;
        if (!ObjectUtil.areEqual(clearAssignedOperator, other.clearAssignedOperator))
            return false;
        if (!ObjectUtil.areEqual(profiles, other.profiles))
            return false;
        if (!ObjectUtil.areEqual(lastSeenTime, other.lastSeenTime))
            return false;
        if (!ObjectUtil.areEqual(deviceType, other.deviceType))
            return false;
        if (!ObjectUtil.areEqual(locationEntry, other.locationEntry))
            return false;
        if (!ObjectUtil.areEqual(alertLevel, other.alertLevel))
            return false;
        if (!ObjectUtil.areEqual(gpios, other.gpios))
            return false;
        if (!ObjectUtil.areEqual(serviceRequired, other.serviceRequired))
            return false;
        if (!ObjectUtil.areEqual(userAffinity, other.userAffinity))
            return false;
        if (!ObjectUtil.areEqual(iccid, other.iccid))
            return false;
        if (!ObjectUtil.areEqual(imei1, other.imei1))
            return false;
        if (!ObjectUtil.areEqual(imei2, other.imei2))
            return false;
        if (!ObjectUtil.areEqual(eSimEid, other.eSimEid))
            return false;
        if (!selfDiagnosedErrors.equals(other.selfDiagnosedErrors))
            return false;
        if (!ObjectUtil.areEqual(maintenanceRequired, other.maintenanceRequired))
            return false;
        if (!ObjectUtil.areEqual(security, other.security))
            return false;
        return true;
    }
}
