package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditDeviceType;

import java.time.Instant;
import java.util.UUID;

/**
 * The configuration of one vehicle system as replicated between the central server and its sites:
 * the device by its long id, short id and serial, the profiles by UUID, operator and default owner
 * by user name, when it last changed, its device type and, when the vehicle is forgotten, when
 * (a non-null forget time marks it forgotten).
 */
public class VehicleConfigMetadata {
    public String did;
    public String shortId;
    public String serial;
    public UUID profile;
    public UUID vnProfile;
    public String operator;
    public String defaultOwner;
    public Instant changeTime;
    public AuditDeviceType auditDeviceType;
    public Instant forgetTime;

    public VehicleConfigMetadata() {
    }

    @Override
    public String toString() {
        return "VehicleConfigMetadata [did=" + did + ", shortId=" + shortId + ", serial=" + serial + ", profile=" + profile
            + ", vnProfile=" + vnProfile + ", operator=" + operator + ", defaultOwner=" + defaultOwner
            + ", changeTime=" + changeTime + ", type=" + auditDeviceType + ", forgetTime=" + forgetTime + "]";
    }
}
