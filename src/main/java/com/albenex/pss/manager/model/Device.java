/*
 * Maps one device row and reaches its columns through the getters and setters, because the mapping
 * annotations sit on the getters; a getter marked @Transient is therefore computed, not stored.
 * Capability lists are kept as one comma-joined text column and exposed as arrays. The geo fix,
 * self-diagnosed errors and static IP config are stored through custom user types. Static helpers
 * work on strings alone to derive a source device id, a folder name and file-name tests.
 * Assignment, pre-assignment and firmware auto-upgrade state sit side by side, and
 * updateFirmwareAutoUpgrade reports whether it changed anything.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.database.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;

import java.sql.Types;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * A camera or other recording device (or a named recording source) known to the server: its
 * identity, hardware and firmware, where and when it was last seen, its assignment to an operator
 * with the profiles that go with it, and its maintenance state.
 */
@Entity
@Table(name = "device", uniqueConstraints = @UniqueConstraint(columnNames = "long_id"),
        indexes = @Index(name = "device_long_id_idx", columnList = "long_id"))
public class Device extends SerializableHibernateEntity {
    private static final long serialVersionUID = 1L;

    /** The prefix of the device ids made for named recording sources. */
    public static final String SOURCE_DID_PREFIX = "source:";

    /**
     * Both split and join use this separator, so a capability name that contains a comma does not
     * survive a round trip: "a,b" saved as one name reads back as two.
     */
    private static final String CAPABILITY_SEPARATOR = ",";

    /**
     * Required, unique and indexed through the table definition above, so there is at most one row
     * per long id.
     */
    private String longId;
    private String shortId;
    private int randomId;
    private String serialNumber;
    private String hwRev;
    private String firmwareVersion;
    private String sshUser;
    private String iccid;
    private String imei1;
    private String imei2;
    private String eSimEid;
    private String wifiMacAddress;
    private String capabilities;
    private String requiredCapabilities;
    /**
     * The defaults on this field and the ones below describe a new, unsaved device. Loading a row
     * replaces them through the setters.
     */
    private AuditDeviceType deviceType = AuditDeviceType.UNKNOWN;
    private DeviceDeleted deleted = DeviceDeleted.VISIBLE;
    private Date deletedTime;
    private DeviceConnectedState connectedState = DeviceConnectedState.NOT_CONNECTED;
    private Date firstSeenTime;
    private Date lastSeenTime;
    private Date lastKnownDockTime;
    private Date lastKnownUndockTime;
    private AuditLocation location;
    private GeoFixEntryAdto geoFix;
    private String notes;
    private Date notesChangedTime;
    private DeviceAssignmentState assignmentState = DeviceAssignmentState.UNASSIGNED;
    private PssUserOrGroup assignedOperator;
    private PssUserOrGroup lastAssignedOperator;
    private PssUserOrGroup assignedDefaultOwner;
    private PssUserOrGroup userAffinity;
    private Instant userAffinityStartTime;
    private DeviceProfile assignedDeviceProfile;
    private WifiProfile assignedWifiProfile;
    private VehicleNetworkProfile assignedVehicleNetworkProfile;
    private Instant vehicleConfigChangedTime;
    private int vehicleConfigChangeSequenceNumber;
    private Date forceUnassignTime;
    /**
     * Pre-assignment state is held apart from the current assignment. isPreAssigned looks only at
     * the operator, not at the wifi profile, mode or time.
     */
    private PssUserOrGroup preAssignOperator;
    private WifiProfile preAssignWifiProfile;
    private DeviceAssignmentMode preAssignAssignmentMode;
    private Date preAssignTime;
    private boolean hasOperatorPairingMutex;
    /**
     * On by default, unlike the other boolean flags, which start false.
     */
    private boolean touchAssignEnabled = true;
    private ApiKey apiKey;
    private String accessControlKeyFingerprint;
    private String accessControlKeyDescription;
    private DeviceGroup deviceGroup;
    private boolean firmwareAutoUpgradeEnabled;
    private DeviceImage firmwareAutoUpgradeTarget;
    private boolean serviceRequired;
    private Date serviceRequiredStatusChangedTime;
    /**
     * Starts as an empty instance, but the setter accepts null, and isMaintenanceRequired checks
     * for that.
     */
    private DeviceSelfDiagnosedErrors selfDiagnosedErrors = new DeviceSelfDiagnosedErrors();
    private StaticIpAddressConfig staticIpAddressConfig;

    /**
     * A public no-argument constructor, which the persistence provider also uses when loading
     * rows.
     */
    public Device() {
    }

    /**
     * Sets only the long id and the random id; every other field keeps its default above.
     */
    public Device(String longId, int randomId) {
        this.longId = longId;
        this.randomId = randomId;
    }

    /**
     * The device id given to a named recording source.
     */
    public static String makeSourceDid(String sourceName) {
        // For example, "lobby" gives "source:lobby", which isSource then recognises whatever the
        // device type.
        return SOURCE_DID_PREFIX + sourceName;
    }

    /**
     * The name of a device's folder in a file space: its long id with every character that is not
     * safe in a file name replaced by an underscore.
     */
    public static String getDeviceDirName(String longId) {
        // Each character other than a letter, digit, dot, underscore or hyphen becomes one
        // underscore, so "cam 1/A" gives "cam_1_A". Different ids such as "a b" and "a/b" give the
        // same name. A null long id throws NullPointerException.
        return longId.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * True for the index files that a device keeps beside its recordings.
     */
    public static boolean isPssIndexFileName(String fileName) {
        // The name is lower-cased first, so "CLIP.IDX" and "clip.PssIdx" both match.
        String lower = fileName.toLowerCase();
        return lower.endsWith(".idx") || lower.endsWith(".pssidx");
    }

    /**
     * True for a recording file listed by a device without a header of its own, which is
     * downloaded with the device's template header.
     */
    public static boolean isPssVideoFakeFileName(String fileName) {
        // matches must cover the whole name, which has to end in ".pss" plus at least one
        // character that is neither a dot nor a slash. So "clip.pssv" matches, "clip.pss" and
        // "clip.pss.mp4" do not, and an index name such as "x.pssidx" matches as well.
        return fileName.toLowerCase().matches(".*\\.pss[^./]+");
    }

    @Column(name = "long_id", nullable = false, length = 255)
    public String getLongId() {
        return longId;
    }

    /**
     * A new value must still be unique, because the table constraint rejects a duplicate long id.
     */
    public void setLongId(String longId) {
        this.longId = longId;
    }

    @Column(length = 255)
    public String getShortId() {
        return shortId;
    }

    public void setShortId(String shortId) {
        this.shortId = shortId;
    }

    /**
     * The name shown to users: the short id, or the long id when there is none.
     */
    @Transient
    public String getDisplayId() {
        // Falls back to the long id whenever StringUtil.isEmpty holds for the short id. If there
        // is no long id either, the result is null.
        return StringUtil.isEmpty(shortId) ? longId : shortId;
    }

    /**
     * The name used in logs: the display id with the long id.
     */
    @Transient
    public String getLogId() {
        // With short id "Cam7" and long id "ABC123" this gives "Cam7 [ABC123]". When the display
        // id is the long id itself, only "ABC123" is returned.
        String displayId = getDisplayId();
        return Objects.equals(displayId, longId) ? longId : displayId + " [" + longId + "]";
    }

    /**
     * A random number that identifies the device in places where the id must not be guessable;
     * 0 until assigned.
     */
    public int getRandomId() {
        return randomId;
    }

    public void setRandomId(int randomId) {
        this.randomId = randomId;
    }

    /**
     * Copies the random id alone and leaves every other field of this device as it was.
     */
    public void copyRandomIdFrom(Device other) {
        this.randomId = other.randomId;
    }

    @Column(length = 255)
    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Column(length = 255)
    public String getHwRev() {
        return hwRev;
    }

    public void setHwRev(String hwRev) {
        this.hwRev = hwRev;
    }

    @Column(length = 255)
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    @Column(length = 255)
    public String getSshUser() {
        return sshUser;
    }

    public void setSshUser(String sshUser) {
        this.sshUser = sshUser;
    }

    /**
     * The user the server logs in to the device as over SSH.
     */
    public String sshUser() {
        // Returns the same field as getSshUser. Without the get prefix it is not a mapped
        // property.
        return sshUser;
    }

    @Column(length = 255)
    public String getIccid() {
        return iccid;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    @Column(length = 255)
    public String getImei1() {
        return imei1;
    }

    public void setImei1(String imei1) {
        this.imei1 = imei1;
    }

    @Column(length = 255)
    public String getImei2() {
        return imei2;
    }

    public void setImei2(String imei2) {
        this.imei2 = imei2;
    }

    @Column(name = "esim_eid", length = 255)
    public String getESimEid() {
        return eSimEid;
    }

    public void setESimEid(String eSimEid) {
        this.eSimEid = eSimEid;
    }

    @Column(length = 255)
    public String getWifiMacAddress() {
        return wifiMacAddress;
    }

    public void setWifiMacAddress(String wifiMacAddress) {
        this.wifiMacAddress = wifiMacAddress;
    }

    @JdbcTypeCode(Types.CLOB)
    @Column(name = "capabilities")
    protected String getCapabilitiesText() {
        return capabilities;
    }

    protected void setCapabilitiesText(String capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * The capabilities the device's firmware reports.
     */
    @Transient
    public String[] getCapabilities() {
        // Splits on every read, so each call returns a new array: "gps,wifi" gives ["gps",
        // "wifi"], and a null or empty column gives an empty array.
        return split(capabilities);
    }

    public void setCapabilities(String[] capabilities) {
        // Null stays null and an empty array is stored as an empty string; both read back as an
        // empty array.
        this.capabilities = join(capabilities);
    }

    @JdbcTypeCode(Types.CLOB)
    @Column(name = "required_capabilities")
    protected String getRequiredCapabilitiesText() {
        return requiredCapabilities;
    }

    protected void setRequiredCapabilitiesText(String requiredCapabilities) {
        this.requiredCapabilities = requiredCapabilities;
    }

    /**
     * The capabilities a firmware upgrade for the device must provide.
     */
    @Transient
    public String[] getRequiredCapabilities() {
        // Uses the same splitting as getCapabilities, applied to the required list.
        return split(requiredCapabilities);
    }

    public void setRequiredCapabilities(String[] requiredCapabilities) {
        this.requiredCapabilities = join(requiredCapabilities);
    }

    private static String[] split(String text) {
        // String.split drops trailing empty pieces, so "a,b," gives ["a", "b"], while "a,,b" keeps
        // an empty middle entry.
        return StringUtil.isEmpty(text) ? new String[0] : text.split(CAPABILITY_SEPARATOR);
    }

    private static String join(String[] values) {
        return (values == null) ? null : String.join(CAPABILITY_SEPARATOR, values);
    }

    public AuditDeviceType getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(AuditDeviceType deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Sets the device type unless the new one is not known (null).
     */
    public void safeSetDeviceType(AuditDeviceType deviceType) {
        // A null argument leaves the current type in place, whereas setDeviceType would store the
        // null.
        if (deviceType != null) {
            this.deviceType = deviceType;
        }
    }

    /**
     * True for a named recording source rather than a device.
     */
    @Transient
    public boolean isSource() {
        // Either test is enough. A device typed SOURCE counts even without the prefix, and a
        // "source:" long id counts even while the type is still UNKNOWN.
        return deviceType == AuditDeviceType.SOURCE || (longId != null && longId.startsWith(SOURCE_DID_PREFIX));
    }

    @Column(nullable = false)
    public DeviceDeleted getDeleted() {
        return deleted;
    }

    public void setDeleted(DeviceDeleted deleted) {
        this.deleted = deleted;
    }

    @Transient
    public boolean isVisible() {
        // Every other DeviceDeleted value counts as not visible, and so does null.
        return deleted == DeviceDeleted.VISIBLE;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getDeletedTime() {
        return deletedTime;
    }

    public void setDeletedTime(Date deletedTime) {
        this.deletedTime = deletedTime;
    }

    @Column(name = "connected_state", nullable = false)
    public DeviceConnectedState getConnectedState() {
        return connectedState;
    }

    public void setConnectedState(DeviceConnectedState connectedState) {
        this.connectedState = connectedState;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getFirstSeenTime() {
        return firstSeenTime;
    }

    public void setFirstSeenTime(Date firstSeenTime) {
        this.firstSeenTime = firstSeenTime;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastSeenTime() {
        return lastSeenTime;
    }

    public void setLastSeenTime(Date lastSeenTime) {
        this.lastSeenTime = lastSeenTime;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastKnownDockTime() {
        return lastKnownDockTime;
    }

    public void setLastKnownDockTime(Date lastKnownDockTime) {
        this.lastKnownDockTime = lastKnownDockTime;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastKnownUndockTime() {
        return lastKnownUndockTime;
    }

    public void setLastKnownUndockTime(Date lastKnownUndockTime) {
        this.lastKnownUndockTime = lastKnownUndockTime;
    }

    /**
     * Where the device was last seen.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "audit_location_id")
    public AuditLocation getLocation() {
        // Mapped as a lazy many-to-one, so the location row is loaded on first access rather than
        // with the device.
        return location;
    }

    public void setLocation(AuditLocation location) {
        this.location = location;
    }

    /**
     * The most recent position the device reported.
     */
    @Type(GeoFixUserType.class)
    public GeoFixEntryAdto getGeoFix() {
        return geoFix;
    }

    public void setGeoFix(GeoFixEntryAdto geoFix) {
        this.geoFix = geoFix;
    }

    public static class GeoFixUserType extends JsonUserType<GeoFixEntryAdto> {
        public GeoFixUserType() {
            // Names the class that JsonUserType reads and writes.
            super(GeoFixEntryAdto.class);
        }
    }

    @JdbcTypeCode(Types.CLOB)
    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Kept apart from the notes; setNotes does not update it.
     */
    @Temporal(TemporalType.TIMESTAMP)
    public Date getNotesChangedTime() {
        return notesChangedTime;
    }

    public void setNotesChangedTime(Date notesChangedTime) {
        this.notesChangedTime = notesChangedTime;
    }

    @Column(name = "assignment_state", nullable = false)
    public DeviceAssignmentState getAssignmentState() {
        return assignmentState;
    }

    public void setAssignmentState(DeviceAssignmentState assignmentState) {
        this.assignmentState = assignmentState;
    }

    /**
     * The current holder of the device. lastAssignedOperator is a separate link, and this setter
     * does not change it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "assigned_operator_id")
    public PssUserOrGroup getAssignedOperator() {
        return assignedOperator;
    }

    public void setAssignedOperator(PssUserOrGroup assignedOperator) {
        this.assignedOperator = assignedOperator;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "last_assigned_operator_id")
    public PssUserOrGroup getLastAssignedOperator() {
        return lastAssignedOperator;
    }

    public void setLastAssignedOperator(PssUserOrGroup lastAssignedOperator) {
        this.lastAssignedOperator = lastAssignedOperator;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "assigned_default_owner_id")
    public PssUserOrGroup getAssignedDefaultOwner() {
        return assignedDefaultOwner;
    }

    public void setAssignedDefaultOwner(PssUserOrGroup assignedDefaultOwner) {
        this.assignedDefaultOwner = assignedDefaultOwner;
    }

    /**
     * The operator the device keeps returning to, if any, and since when.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_affinity_id")
    public PssUserOrGroup getUserAffinity() {
        return userAffinity;
    }

    public void setUserAffinity(PssUserOrGroup userAffinity) {
        this.userAffinity = userAffinity;
    }

    public Instant getUserAffinityStartTime() {
        return userAffinityStartTime;
    }

    public void setUserAffinityStartTime(Instant userAffinityStartTime) {
        this.userAffinityStartTime = userAffinityStartTime;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "assigned_device_profile_id")
    public DeviceProfile getAssignedDeviceProfile() {
        return assignedDeviceProfile;
    }

    public void setAssignedDeviceProfile(DeviceProfile assignedDeviceProfile) {
        this.assignedDeviceProfile = assignedDeviceProfile;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "assigned_wifi_profile_id")
    public WifiProfile getAssignedWifiProfile() {
        return assignedWifiProfile;
    }

    public void setAssignedWifiProfile(WifiProfile assignedWifiProfile) {
        this.assignedWifiProfile = assignedWifiProfile;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "assigned_vehicle_network_profile_id")
    public VehicleNetworkProfile getAssignedVehicleNetworkProfile() {
        return assignedVehicleNetworkProfile;
    }

    public void setAssignedVehicleNetworkProfile(VehicleNetworkProfile assignedVehicleNetworkProfile) {
        this.assignedVehicleNetworkProfile = assignedVehicleNetworkProfile;
    }

    /**
     * vehicleConfigUpdated sets this together with the sequence number.
     */
    public Instant getVehicleConfigChangedTime() {
        return vehicleConfigChangedTime;
    }

    public void setVehicleConfigChangedTime(Instant vehicleConfigChangedTime) {
        this.vehicleConfigChangedTime = vehicleConfigChangedTime;
    }

    /**
     * Starts at 0 and changes only through its setter or vehicleConfigUpdated.
     */
    public int getVehicleConfigChangeSequenceNumber() {
        return vehicleConfigChangeSequenceNumber;
    }

    public void setVehicleConfigChangeSequenceNumber(int vehicleConfigChangeSequenceNumber) {
        this.vehicleConfigChangeSequenceNumber = vehicleConfigChangeSequenceNumber;
    }

    /**
     * Records a change of the vehicle configuration: when it happened (null for now) and its
     * change sequence number.
     */
    public void vehicleConfigUpdated(Instant changeTime, int sequenceNumber) {
        // A null change time is replaced by the current instant. The sequence number is stored as
        // given, with no check that it increases.
        this.vehicleConfigChangedTime = (changeTime != null) ? changeTime : Instant.now();
        this.vehicleConfigChangeSequenceNumber = sequenceNumber;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getForceUnassignTime() {
        return forceUnassignTime;
    }

    public void setForceUnassignTime(Date forceUnassignTime) {
        this.forceUnassignTime = forceUnassignTime;
    }

    /**
     * This is the value isPreAssigned tests. Clearing it ends the pre-assignment as far as that
     * method is concerned, even if the other pre-assign fields keep their values.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pre_assign_operator_id")
    public PssUserOrGroup getPreAssignOperator() {
        return preAssignOperator;
    }

    public void setPreAssignOperator(PssUserOrGroup preAssignOperator) {
        this.preAssignOperator = preAssignOperator;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "pre_assign_wifi_profile_id")
    public WifiProfile getPreAssignWifiProfile() {
        return preAssignWifiProfile;
    }

    public void setPreAssignWifiProfile(WifiProfile preAssignWifiProfile) {
        this.preAssignWifiProfile = preAssignWifiProfile;
    }

    public DeviceAssignmentMode getPreAssignAssignmentMode() {
        return preAssignAssignmentMode;
    }

    public void setPreAssignAssignmentMode(DeviceAssignmentMode preAssignAssignmentMode) {
        this.preAssignAssignmentMode = preAssignAssignmentMode;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getPreAssignTime() {
        return preAssignTime;
    }

    public void setPreAssignTime(Date preAssignTime) {
        this.preAssignTime = preAssignTime;
    }

    /**
     * True when an operator is waiting to be assigned the device the next time it docks.
     */
    @Transient
    public boolean isPreAssigned() {
        return preAssignOperator != null;
    }

    /**
     * Boolean, yet named with a get prefix, so it is still a mapped property.
     */
    public boolean getHasOperatorPairingMutex() {
        return hasOperatorPairingMutex;
    }

    public void setHasOperatorPairingMutex(boolean hasOperatorPairingMutex) {
        this.hasOperatorPairingMutex = hasOperatorPairingMutex;
    }

    public boolean getTouchAssignEnabled() {
        return touchAssignEnabled;
    }

    public void setTouchAssignEnabled(boolean touchAssignEnabled) {
        this.touchAssignEnabled = touchAssignEnabled;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "api_key_id")
    public ApiKey getApiKey() {
        return apiKey;
    }

    public void setApiKey(ApiKey apiKey) {
        this.apiKey = apiKey;
    }

    @Column(length = 255)
    public String getAccessControlKeyFingerprint() {
        return accessControlKeyFingerprint;
    }

    public void setAccessControlKeyFingerprint(String accessControlKeyFingerprint) {
        this.accessControlKeyFingerprint = accessControlKeyFingerprint;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getAccessControlKeyDescription() {
        return accessControlKeyDescription;
    }

    public void setAccessControlKeyDescription(String accessControlKeyDescription) {
        this.accessControlKeyDescription = accessControlKeyDescription;
    }

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "device_group_id")
    public DeviceGroup getDeviceGroup() {
        return deviceGroup;
    }

    public void setDeviceGroup(DeviceGroup deviceGroup) {
        this.deviceGroup = deviceGroup;
    }

    public boolean isFirmwareAutoUpgradeEnabled() {
        return firmwareAutoUpgradeEnabled;
    }

    public void setFirmwareAutoUpgradeEnabled(boolean firmwareAutoUpgradeEnabled) {
        this.firmwareAutoUpgradeEnabled = firmwareAutoUpgradeEnabled;
    }

    /**
     * updateFirmwareAutoUpgrade sets this together with the enabled flag. Setting it here alone
     * leaves the flag as it was.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "firmware_auto_upgrade_target_id")
    public DeviceImage getFirmwareAutoUpgradeTarget() {
        return firmwareAutoUpgradeTarget;
    }

    public void setFirmwareAutoUpgradeTarget(DeviceImage firmwareAutoUpgradeTarget) {
        this.firmwareAutoUpgradeTarget = firmwareAutoUpgradeTarget;
    }

    /**
     * Sets the automatic firmware upgrade; returns true if anything changed.
     */
    public boolean updateFirmwareAutoUpgrade(boolean enabled, DeviceImage target) {
        // The comparison runs before the fields are overwritten, since afterwards both sides would
        // be equal. The target is compared with Objects.equals, so two null targets count as
        // unchanged. For example, a call with the values already held returns false but still
        // writes them.
        boolean changed = enabled != firmwareAutoUpgradeEnabled || !Objects.equals(target, firmwareAutoUpgradeTarget);
        firmwareAutoUpgradeEnabled = enabled;
        firmwareAutoUpgradeTarget = target;
        return changed;
    }

    public boolean isServiceRequired() {
        return serviceRequired;
    }

    public void setServiceRequired(boolean serviceRequired) {
        this.serviceRequired = serviceRequired;
    }

    public void setServiceRequired(Boolean serviceRequired) {
        // Null counts as false. Neither overload updates serviceRequiredStatusChangedTime; that
        // time is set separately.
        this.serviceRequired = Boolean.TRUE.equals(serviceRequired);
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getServiceRequiredStatusChangedTime() {
        return serviceRequiredStatusChangedTime;
    }

    public void setServiceRequiredStatusChangedTime(Date serviceRequiredStatusChangedTime) {
        this.serviceRequiredStatusChangedTime = serviceRequiredStatusChangedTime;
    }

    /**
     * Stored through the user type nested in DeviceSelfDiagnosedErrors, which
     * isMaintenanceRequired then reads.
     */
    @Type(DeviceSelfDiagnosedErrors.DeviceSelfDiagnosedErrorsUserType.class)
    public DeviceSelfDiagnosedErrors getSelfDiagnosedErrors() {
        return selfDiagnosedErrors;
    }

    public void setSelfDiagnosedErrors(DeviceSelfDiagnosedErrors selfDiagnosedErrors) {
        this.selfDiagnosedErrors = selfDiagnosedErrors;
    }

    /**
     * True when the last self-test reported one of the given error codes.
     */
    public boolean isMaintenanceRequired(List<String> maintenanceErrorCodes) {
        // Returns false rather than throwing when the errors object, its list or the code list is
        // null.
        if (selfDiagnosedErrors == null || selfDiagnosedErrors.errors == null || maintenanceErrorCodes == null) {
            return false;
        }
        // Null entries in the error list are skipped, and one matching error key is enough. So
        // errors with codes ["E1", "E7"] and maintenance codes ["E7"] give true.
        return selfDiagnosedErrors.errors.stream()
                .anyMatch(e -> e != null && maintenanceErrorCodes.contains(e.getErrorKey()));
    }

    @Type(StaticIpAddressConfig.StaticIpAddressConfigUserType.class)
    public StaticIpAddressConfig getStaticIpAddressConfig() {
        return staticIpAddressConfig;
    }

    public void setStaticIpAddressConfig(StaticIpAddressConfig staticIpAddressConfig) {
        this.staticIpAddressConfig = staticIpAddressConfig;
    }

    @Override
    public String toString() {
        // Uses getLogId, so a device with a short id prints as, for example, "Device[Cam7
        // [ABC123]]".
        return "Device[" + getLogId() + "]";
    }
}
