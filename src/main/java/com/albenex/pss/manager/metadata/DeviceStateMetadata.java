package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceSelfDiagnosedErrors;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;

import java.util.Date;

/**
 * The state of one device as a site reports it to its central server, which mirrors it onto its
 * own record of the device (DeviceController.handleSiteDeviceStateMetadata): identity and type,
 * whether it is connected or docked and where, when it was first and last seen, its assignment
 * (operator, assignment state, forced unassignment), notes and service-required status with when
 * they changed, firmware, key, charge, software and auto-upgrade status, errors, last location
 * fix, capabilities, deletion and, for a vehicle, its configuration.
 */
public class DeviceStateMetadata {
    public DeviceMetadata device;
    public AuditDeviceType deviceType;
    public String serialNumber;
    public String hwRev;
    public String firmwareVersion;
    public String keyDescription;
    public String keyFingerprint;
    public boolean connected;
    public boolean docked;
    public AuditLocationMetadata location;
    public Date firstSeen;
    public Date lastSeen;
    public DeviceOperatorMetadata operator;
    public DeviceAssignmentState assignmentState;
    public Date forceUnassignTime;
    public String notes;
    public Date notesChangedTime;
    public boolean serviceRequired;
    public Date serviceRequiredStatusChangedTime;
    public boolean deleted;
    public Date deletedTime;
    public BatteryStatus.SimpleWebChargeStatus charge;
    public DeviceStatus.SimpleWebStatus swStatus;
    public DeviceStatus.AutoUpgradeStatus auStatus;
    public DeviceSelfDiagnosedErrors selfDiagnosedErrors;
    public GeoFixEntryAdto geoFix;
    public String[] capabilities;
    public String[] requiredCapabilities;
    public VehicleConfigMetadata vehicleConfig;

    public DeviceStateMetadata() {
    }

    public DeviceAssignmentState getAssignmentState() {
        return assignmentState;
    }

    public BatteryStatus.SimpleWebChargeStatus getCharge() {
        return charge;
    }
}
