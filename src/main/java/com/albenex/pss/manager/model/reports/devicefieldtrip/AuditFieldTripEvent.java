/*
 * Holds one audited device event for the field trip report as an immutable record of when it
 * happened, which device and user were involved, and where.
 */
package com.albenex.pss.manager.model.reports.devicefieldtrip;

import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocationType;

import java.util.Date;

/**
 * Id components are boxed Long, so any of them may hold null.
 */
public record AuditFieldTripEvent(
        Date timestamp,
        AuditEntry.EventType eventType,
        Long deviceId,
        String deviceShortId,
        AuditDeviceType deviceType,
        String username,
        Long basestationId,
        Long locationId,
        AuditLocationType locationType,
        String locationIdentifier,
        String locationDisplayName,
        Long locationBasestationId
) {

}
