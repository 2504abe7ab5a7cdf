package com.albenex.pss.manager.model.reports.devices;

import java.util.Date;

/**
 * A field trip: the time from a device's first in-field event to its return to base, with the
 * operator named by that first in-field event.
 */
public class DeviceInFieldPeriod extends DevicePeriod {
    private static final long serialVersionUID = 1L;

    private final String operatorName;
    private final Long operatorId;

    public DeviceInFieldPeriod(Date startTime, Date endTime, String deviceId, String deviceSerial, String deviceName,
                               String operatorName, Long operatorId) {
        super(startTime, endTime, null, deviceId, deviceSerial, deviceName);
        this.operatorName = operatorName;
        this.operatorId = operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public Long getOperatorId() {
        return operatorId;
    }
}
