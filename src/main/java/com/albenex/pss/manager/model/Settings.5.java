package com.albenex.pss.manager.model;
import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;
import java.util.Objects;

/**
 * Persistent settings record. Each field tagged with AuditField names the audit event type that a
 * change to it is filed under: device, export or web login settings.
 */
@Entity
public class Settings extends HibernateEntity implements Cloneable {

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private long downloadThrottleSize;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean enableMothballedDownloads;

    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private ExportJob.ExportDvdMedia defaultDvdMedia;

    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private boolean canOverrideDvdMedia;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean deviceDiscoveryEnabled;

	@AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
	private boolean touchAssignFullBatteryRequired;
	
    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
	private int touchAssignMinChargeTimeMinutes;

	@AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
	private DeviceAssignmentMode defaultDeviceAssignmentMode;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean showQrCodeBootstrapScreen;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean deviceFootageSigningEnabled;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean deviceMaintenanceDockedEnabled;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean deviceScheduledMaintenanceEnabled;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int deviceScheduledMaintenanceHour;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean missingDeviceThresholdEnabled;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int missingDeviceThresholdHours;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean partialChargeBattery;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean deviceExpectConnectivityOnCharger;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int deviceConnectionLossRestartTime;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean shiftLongFieldTrips;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private int maxShiftTimeMinutes;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean unassignedRecordingEnabled;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private String unassignedRecordingUsername;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean includeAllButtonPressesInAuditLog;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean shutdownWhenCharged;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private DeviceProfileFamily defaultDeviceProfileFamily;
	
    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private int sessionTimeout;
    
    @AuditField(eventType = AuditEntry.EventType.WEB_LOGIN_SETTINGS_UPDATED)
    private int extendedSessionTimeout;

    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private boolean incidentAutoExportEnabled;

    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private ExportProfile incidentAutoExportProfile;

    @AuditField(eventType = AuditEntry.EventType.EXPORT_SETTINGS_UPDATED)
    private boolean exportsHardwareAccelerated;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private boolean externalAppConfigEnabled;

    @AuditField(eventType = AuditEntry.EventType.DEVICE_SETTINGS_UPDATED)
    private String bluetoothMacAddressRange;

    /**
     * Protected setter. Outside callers change this flag through updateDevicesSettings, which also
     * reports whether anything changed.
     */
    protected void setTouchAssignFullBatteryRequired(boolean required) {
        this.touchAssignFullBatteryRequired = required;
    }

    public boolean isTouchAssignFullBatteryRequired() {
        return this.touchAssignFullBatteryRequired;
    }

    /**
     * Column is non-nullable, so a value must be present before the row is saved. The primitive
     * int defaults to 0 on a new instance.
     */
    @Column(nullable = false)
    public int getTouchAssignMinChargeTimeMinutes() {
        return this.touchAssignMinChargeTimeMinutes;
    }

    /**
     * Protected setter. Through updateDevicesSettings this value changes only alongside an
     * explicit false for the full-battery flag.
     */
    protected void setTouchAssignMinChargeTimeMinutes(int touchAssignMinChargeTimeMinutes) {
        this.touchAssignMinChargeTimeMinutes = touchAssignMinChargeTimeMinutes;
    }

    /**
     * Column is non-nullable. Unlike the primitive settings this is an object reference, so it
     * must be set to a non-null mode before the entity is saved.
     */
    @Column(nullable = false)
    public DeviceAssignmentMode getDefaultDeviceAssignmentMode() {
        return this.defaultDeviceAssignmentMode;
    }

    /**
     * Direct setter. It bypasses the change tracking done by updateDevicesSettings, so it never
     * reports whether the value differed.
     */
    public void setDefaultDeviceAssignmentMode(DeviceAssignmentMode defaultDeviceAssignmentMode) {
        this.defaultDeviceAssignmentMode = defaultDeviceAssignmentMode;
    }

    /**
     * Value is in minutes, as the millisecond conversion in getSessionTimeoutMs shows. The column
     * is non-nullable.
     */
    @Column(nullable = false)
    public int getSessionTimeout() {
        return this.sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * Non-nullable column. It is stored and audited separately from the standard session timeout.
     */
    @Column(nullable = false)
    public int getExtendedSessionTimeout() {
        return this.extendedSessionTimeout;
    }

    public void setExtendedSessionTimeout(int extendedSessionTimeout) {
        this.extendedSessionTimeout = extendedSessionTimeout;
    }

    // Falls back to DVD-R when no media has been stored
    @Column(nullable = true)
    public ExportJob.ExportDvdMedia getDefaultDvdMedia() {
        return this.defaultDvdMedia != null ? this.defaultDvdMedia : ExportJob.ExportDvdMedia.DVDR;
    }

    /**
     * Null is accepted and stored. The getter then reports DVDR.
     */
    public void setDefaultDvdMedia(ExportJob.ExportDvdMedia media) {
        this.defaultDvdMedia = media;
    }

    /**
     * Uses the get prefix rather than is, so the bean property is named canOverrideDvdMedia.
     */
    public boolean getCanOverrideDvdMedia() {
        return this.canOverrideDvdMedia;
    }

    public void setCanOverrideDvdMedia(boolean canOverrideDvdMedia) {
        this.canOverrideDvdMedia = canOverrideDvdMedia;
    }

	/**
	 * Uses the get prefix for a primitive boolean, like the other export flags here.
	 */
	public boolean getIncidentAutoExportEnabled() {
		return this.incidentAutoExportEnabled;
	}

	public void setIncidentAutoExportEnabled(boolean incidentAutoExportEnabled) {
		this.incidentAutoExportEnabled = incidentAutoExportEnabled;
	}

	/**
	 * The profile is fetched lazily, on first access through the association, and the join column
	 * allows null. Callers must handle a missing auto-export profile even when
	 * incidentAutoExportEnabled is true.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "incident_auto_export_profile_id", nullable = true)
	public ExportProfile getIncidentAutoExportProfile() {
		return this.incidentAutoExportProfile;
	}

	/**
	 * Accepts null, which the nullable join column permits.
	 */
	public void setIncidentAutoExportProfile(ExportProfile incidentAutoExportProfile) {
		this.incidentAutoExportProfile = incidentAutoExportProfile;
	}

    public boolean isExportsHardwareAccelerated() {
        return exportsHardwareAccelerated;
    }

    public void setExportsHardwareAccelerated(boolean exportsHardwareAccelerated) {
        this.exportsHardwareAccelerated = exportsHardwareAccelerated;
    }

    /**
     * Applies a partial update of the device settings. A null argument leaves its setting as it
     * is, except for defaultDeviceProfile and unassignedRecordingUsername, where null is copied in
     * too. Returns true only if at least one stored value actually changed, so a call that repeats
     * the current values returns false. Example: passing only discoveryEnabled = true when
     * discovery is already on returns false.
     */
    public boolean updateDevicesSettings(Boolean discoveryEnabled,
                                      Boolean touchAssignFullBatteryRequired,
                                      Integer touchAssignMinChargeTimeMinutes,
                                      DeviceAssignmentMode defaultDeviceAssignmentMode,
                                      Boolean externalAppConfigEnabled,
                                      Boolean showQrCodeBootstrapScreen,
                                      Long downloadThrottleSize,
                                      Boolean enableMothballedDownloads,
                                      Boolean partialChargeBattery,
                                      Boolean deviceExpectConnectivityOnCharger,
                                      Integer deviceConnectionLossRestartTime,
                                      Boolean shiftLongFieldTrips,
                                      Integer maxShiftTimeMinutes,
                                      String bluetoothMacAddressRange,
                                      Boolean deviceFootageSigningEnabled,
                                      Boolean downloadOldestFirst,
                                      String defaultOwnerUsername,
                                      Boolean deviceMaintenanceDockedEnabled,
                                      Boolean scheduledDeviceMaintenanceEnabled,
                                      Integer scheduledDeviceMaintenanceHour,
                                      Boolean missingDeviceThresholdEnabled,
                                      Integer missingDeviceThresholdHours,
                                      Boolean shutdownWhenCharged,
                                      DeviceProfileFamily defaultDeviceProfile,
                                      Boolean unassignedRecordingEnabled,
                                      String unassignedRecordingUsername,
                                      Boolean includeAllButtonPressesInAuditLog) {
        // Starts false and becomes true on the first real change. Every step still runs after
        // that, so all non-null arguments are applied.
        boolean updated = false;
        if (discoveryEnabled != null) {
            // Unboxes the Boolean and OR-accumulates, so a setting that stays the same never
            // clears a change already recorded.
            updated |= discoveryEnabled != this.deviceDiscoveryEnabled;
            this.deviceDiscoveryEnabled = discoveryEnabled;
        }
        // This step reads the argument, not the stored field. So touchAssignMinChargeTimeMinutes
        // is applied only when the same call also passes touchAssignFullBatteryRequired = FALSE.
        // Passing the minutes alone leaves them unchanged, even if the stored flag is already
        // false.
        if (touchAssignFullBatteryRequired != null) {
            updated |= touchAssignFullBatteryRequired != this.touchAssignFullBatteryRequired;
            this.touchAssignFullBatteryRequired = touchAssignFullBatteryRequired;
        }
        // The minimum charge time only applies when a full battery is not required
        if (touchAssignMinChargeTimeMinutes != null && !touchAssignMinChargeTimeMinutes.equals(this.touchAssignMinChargeTimeMinutes)
                && touchAssignFullBatteryRequired != null && !touchAssignFullBatteryRequired) {
            updated = true;
            this.touchAssignMinChargeTimeMinutes = touchAssignMinChargeTimeMinutes;
        }
        if (defaultDeviceAssignmentMode != null && defaultDeviceAssignmentMode != this.defaultDeviceAssignmentMode) {
            updated = true;
            this.defaultDeviceAssignmentMode = defaultDeviceAssignmentMode;
        }
        if (externalAppConfigEnabled != null && externalAppConfigEnabled != this.externalAppConfigEnabled) {
            updated = true;
            this.externalAppConfigEnabled = externalAppConfigEnabled;
        }
        if (showQrCodeBootstrapScreen != null && showQrCodeBootstrapScreen != this.showQrCodeBootstrapScreen) {
            updated = true;
            this.showQrCodeBootstrapScreen = showQrCodeBootstrapScreen;
        }
        // The Long is unboxed before != is applied, so this is a numeric comparison against the
        // primitive field, not an identity comparison.
        if (downloadThrottleSize != null && downloadThrottleSize != this.downloadThrottleSize) {
            updated = true;
            this.downloadThrottleSize = downloadThrottleSize;
        }
        if (enableMothballedDownloads != null && enableMothballedDownloads != this.enableMothballedDownloads) {
            updated = true;
            this.enableMothballedDownloads = enableMothballedDownloads;
        }
        if (partialChargeBattery != null && partialChargeBattery != this.partialChargeBattery) {
            updated = true;
            this.partialChargeBattery = partialChargeBattery;
        }     
        if (deviceExpectConnectivityOnCharger != null && deviceExpectConnectivityOnCharger != this.deviceExpectConnectivityOnCharger) {
            updated = true;
            this.deviceExpectConnectivityOnCharger = deviceExpectConnectivityOnCharger;
        }
        // The Integer is unboxed here too, so equal numbers count as unchanged. Example: 120
        // against a stored 120 gives no update.
        if (deviceConnectionLossRestartTime != null && deviceConnectionLossRestartTime != this.deviceConnectionLossRestartTime) {
            updated = true;
            this.deviceConnectionLossRestartTime = deviceConnectionLossRestartTime;
        }    
        if (shiftLongFieldTrips != null && shiftLongFieldTrips != this.shiftLongFieldTrips) {
            updated = true;
            this.shiftLongFieldTrips = shiftLongFieldTrips;
        }    
        if (maxShiftTimeMinutes != null && maxShiftTimeMinutes != this.maxShiftTimeMinutes) {
            updated = true;
            this.maxShiftTimeMinutes = maxShiftTimeMinutes;
        }    
        // A null range means "leave unchanged". A non-null range is stored only when its text
        // differs from the current value.
        if (bluetoothMacAddressRange != null && !StringUtil.areEqual(bluetoothMacAddressRange, this.bluetoothMacAddressRange)) {
            updated = true;
            this.bluetoothMacAddressRange = bluetoothMacAddressRange;
        }  
        if (deviceFootageSigningEnabled != null && deviceFootageSigningEnabled != this.deviceFootageSigningEnabled) {
            updated = true;
            this.deviceFootageSigningEnabled = deviceFootageSigningEnabled;
        }
        if (deviceMaintenanceDockedEnabled != null && deviceMaintenanceDockedEnabled != this.deviceMaintenanceDockedEnabled) {
            updated = true;
            this.deviceMaintenanceDockedEnabled = deviceMaintenanceDockedEnabled;
        }
        if (scheduledDeviceMaintenanceEnabled != null && scheduledDeviceMaintenanceEnabled != this.deviceScheduledMaintenanceEnabled) {
            updated = true;
            this.deviceScheduledMaintenanceEnabled = scheduledDeviceMaintenanceEnabled;
        }
        // Objects.equals boxes the stored int and compares by value. The result matches the
        // unboxed != checks used for the other numeric settings.
        if (scheduledDeviceMaintenanceHour != null && !Objects.equals(scheduledDeviceMaintenanceHour, this.deviceScheduledMaintenanceHour)) {
            updated = true;
            this.deviceScheduledMaintenanceHour = scheduledDeviceMaintenanceHour;
        }
        if (missingDeviceThresholdEnabled != null && missingDeviceThresholdEnabled != this.missingDeviceThresholdEnabled) {
            updated = true;
            this.missingDeviceThresholdEnabled = missingDeviceThresholdEnabled;
        }
        if (missingDeviceThresholdHours != null && !Objects.equals(missingDeviceThresholdHours, this.missingDeviceThresholdHours)) {
            updated = true;
            this.missingDeviceThresholdHours = missingDeviceThresholdHours;
        }
        if (downloadOldestFirst != null && downloadOldestFirst != this.downloadOldestFilesFirst) {
            updated = true;
            this.downloadOldestFilesFirst = downloadOldestFirst;
        }
        // Same rule as the Bluetooth range: null is ignored, and only a string that differs in
        // value replaces the stored owner.
        if (defaultOwnerUsername != null && !StringUtil.areEqual(defaultOwnerUsername, this.defaultOwnerUsername)) {
            updated = true;
            this.defaultOwnerUsername = defaultOwnerUsername;
        }
        if (shutdownWhenCharged != null && shutdownWhenCharged != this.shutdownWhenCharged) {
            updated = true;
            this.shutdownWhenCharged = shutdownWhenCharged;
        }
        // Unlike the neighbouring steps, there is no null guard. A null profile family replaces a
        // non-null one and marks the settings updated. The value is applied through the setter
        // rather than by direct assignment.
        if (defaultDeviceProfileFamily != defaultDeviceProfile) {
            setDefaultDeviceProfileFamily(defaultDeviceProfile);
            updated = true;
        }
        if (unassignedRecordingEnabled != null && unassignedRecordingEnabled != this.unassignedRecordingEnabled) {
            updated = true;
            this.unassignedRecordingEnabled = unassignedRecordingEnabled;
        }
        // There is no null guard here either. The username is overwritten whenever it differs from
        // the stored one, so passing null clears a stored username and returns true. Comparison is
        // by string value through StringUtil.areEqual.
        if (!StringUtil.areEqual(unassignedRecordingUsername, this.unassignedRecordingUsername)) {
            updated = true;
            this.unassignedRecordingUsername = unassignedRecordingUsername;
        }
        if (includeAllButtonPressesInAuditLog != null && includeAllButtonPressesInAuditLog != this.includeAllButtonPressesInAuditLog) {
            updated = true;
            this.includeAllButtonPressesInAuditLog = includeAllButtonPressesInAuditLog;
        }
        return updated;
    }

    /**
     * Marked Transient, so this value is not mapped to a column and is never persisted with the
     * settings.
     */
    @Transient
    public InitSettings getInitSettings() {
        return initSettings;
    }
    
    @Transient
    public long getSessionTimeoutMs() {
        // Converts the timeout from minutes to milliseconds. The multiply by 60 is done in int,
        // and the result only widens to long at the 1000L factor. Example: 30 minutes gives 30 *
        // 60 * 1000 = 1,800,000 ms.
        return getSessionTimeout() * 60 * 1000L;
    }

	public boolean isVdsCongestionWarningEnabled() {
		return vdsCongestionWarningEnabled;
	}

	public void setVdsCongestionWarningEnabled(boolean vdsCongestionWarningEnabled) {
		this.vdsCongestionWarningEnabled = vdsCongestionWarningEnabled;
	}

	/**
	 * Plain int of hours. No range is enforced here.
	 */
	public int getVdsCongestionWarningTimeHours() {
		return vdsCongestionWarningTimeHours;
	}

	public void setVdsCongestionWarningTimeHours(int vdsCongestionWarningTimeHours) {
		this.vdsCongestionWarningTimeHours = vdsCongestionWarningTimeHours;
	}

	public boolean isVdsAutoCancelEnabled() {
		return vdsAutoCancelEnabled;
	}

	public void setVdsAutoCancelEnabled(boolean vdsAutoCancelEnabled) {
		this.vdsAutoCancelEnabled = vdsAutoCancelEnabled;
	}

	/**
	 * Plain int of hours. No range is enforced here.
	 */
	public int getVdsAutoCancelTimeHours() {
		return vdsAutoCancelTimeHours;
	}

	public void setVdsAutoCancelTimeHours(int vdsAutoCancelTimeHours) {
		this.vdsAutoCancelTimeHours = vdsAutoCancelTimeHours;
	}

	/**
	 * VDS getters and setters below are plain field accessors with no change tracking or
	 * validation. Callers must keep hour values and related flags consistent themselves.
	 */
	public boolean getVdsShareKeyConfiguration() {
		return vdsShareKeyConfiguration;
	}

	public void setVdsShareKeyConfiguration(boolean vdsShareKeyConfiguration) {
		this.vdsShareKeyConfiguration = vdsShareKeyConfiguration;
	}
	
	public boolean getVdsReplicateRoles() {
		return vdsReplicateRoles;
	}

	public void setVdsReplicateRoles(boolean vdsReplicateRoles) {
		this.vdsReplicateRoles = vdsReplicateRoles;
	}

	public boolean getVdsReplicateUsers() {
		return vdsReplicateUsers;
	}

	public void setVdsReplicateUsers(boolean vdsReplicateUsers) {
		this.vdsReplicateUsers = vdsReplicateUsers;
	}

	public boolean getVdsReplicateDeviceProfiles() {
		return vdsReplicateDeviceProfiles;
	}

	public void setVdsReplicateDeviceProfiles(boolean vdsReplicateDeviceProfiles) {
		this.vdsReplicateDeviceProfiles = vdsReplicateDeviceProfiles;
	}

	public boolean getVdsReplicateWifiProfiles() {
		return vdsReplicateWifiProfiles;
	}

	public void setVdsReplicateWifiProfiles(boolean vdsReplicateWifiProfiles) {
		this.vdsReplicateWifiProfiles = vdsReplicateWifiProfiles;
	}
	
	public boolean getVdsReplicateVehicleNetworkProfiles() {
		return vdsReplicateVehicleNetworkProfiles;
	}

	public void setVdsReplicateVehicleNetworkProfiles(boolean vdsReplicateVehicleNetworkProfiles) {
		this.vdsReplicateVehicleNetworkProfiles = vdsReplicateVehicleNetworkProfiles;
	}
	
	public boolean getVdsReplicateVideoDeletionPolicies() {
		return vdsReplicateVideoDeletionPolicies;
	}

	public void setVdsReplicateVideoDeletionPolicies(boolean vdsReplicateVideoDeletionPolicies) {
		this.vdsReplicateVideoDeletionPolicies = vdsReplicateVideoDeletionPolicies;
	}
	
	
	public boolean getVdsReplicateReportDeletionPolicies() {
		return vdsReplicateReportDeletionPolicies;
	}

	public void setVdsReplicateReportDeletionPolicies(boolean vdsReplicateReportDeletionPolicies) {
		this.vdsReplicateReportDeletionPolicies = vdsReplicateReportDeletionPolicies;
	}
	
	public boolean getVdsReplicateExportDeletionPolicies() {
		return vdsReplicateExportDeletionPolicies;
	}

	public void setVdsReplicateExportDeletionPolicies(boolean vdsReplicateExportDeletionPolicies) {
		this.vdsReplicateExportDeletionPolicies = vdsReplicateExportDeletionPolicies;
	}
	
	public boolean getVdsReplicateIncidentDeletionPolicies() {
		return vdsReplicateIncidentDeletionPolicies;
	}

	public void setVdsReplicateIncidentDeletionPolicies(boolean vdsReplicateIncidentDeletionPolicies) {
		this.vdsReplicateIncidentDeletionPolicies = vdsReplicateIncidentDeletionPolicies;
	}
	
	public boolean getVdsReplicateAuditLogsDeletionPolicies() {
		return vdsReplicateAuditLogsDeletionPolicies;
	}

	public void setVdsReplicateAuditLogsDeletionPolicies(boolean vdsReplicateAuditLogsDeletionPolicies) {
		this.vdsReplicateAuditLogsDeletionPolicies = vdsReplicateAuditLogsDeletionPolicies;
	}
	
	public boolean getVdsReplicateUserDefinedFields() {
		return vdsReplicateUserDefinedFields;
	}

	public void setVdsReplicateUserDefinedFields(boolean vdsReplicateUserDefinedFields) {
		this.vdsReplicateUserDefinedFields = vdsReplicateUserDefinedFields;
	}
	
	public boolean getVdsReplicateDeviceImages() {
		return vdsReplicateDeviceImages;
	}
}
