package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.util.Log;

import java.time.Instant;

/**
 * The initiator of the touch assign the system health check runs (with the "Default Operator"
 * account instead of a scanned tag): any device is in scope, there is no badge to collect, and the
 * outcome is only logged.
 */
public class TestTouchAssignInitiator implements TouchAssignInitiator<DeviceController> {
    private static final Log LOG = Log.makeLog();

    private final Instant startTime = Instant.now();

    @Override
    public String getName() {
        return "health-check";
    }

    @Override
    public Instant getStartTime() {
        return startTime;
    }

    @Override
    public boolean isDeviceInScope(DeviceController device) {
        return true;
    }

    @Override
    public long getCollectBadgeTimeoutMs() {
        return 0;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public void notifyAssignSuccessful() {
        LOG.info("Health check touch assign: assignment successful");
    }

    @Override
    public void notifyFailed() {
        LOG.warn("Health check touch assign failed");
    }

    @Override
    public void notifyBadgeRemoved(DeviceController device) {
    }

    @Override
    public void notifyBadgeReturned(DeviceController device) {
    }

    @Override
    public void notifySuccess() {
        LOG.info("Health check touch assign: success");
    }
}
