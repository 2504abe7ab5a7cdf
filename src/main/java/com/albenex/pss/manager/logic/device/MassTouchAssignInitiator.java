package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

/**
 * Wraps the initiator of a touch assign that takes several devices at once, so that the initiator
 * hears one outcome for all of them: only the given devices are in scope, and success is passed on
 * once every device has reported, failure as soon as any device fails. Badge events are passed on
 * as they come.
 */
public class MassTouchAssignInitiator implements TouchAssignInitiator<DeviceController> {

    private final TouchAssignInitiator<DeviceController> initiator;
    private final Set<DeviceController> devices;
    private int successfulAssigns;
    private int successes;
    private boolean failed;

    public MassTouchAssignInitiator(TouchAssignInitiator<DeviceController> initiator, Set<DeviceController> devices) {
        this.initiator = initiator;
        this.devices = new HashSet<>(devices);
    }

    @Override
    public String getName() {
        return initiator.getName();
    }

    @Override
    public Instant getStartTime() {
        return initiator.getStartTime();
    }

    @Override
    public boolean isDeviceInScope(DeviceController device) {
        return devices.contains(device);
    }

    @Override
    public long getCollectBadgeTimeoutMs() {
        return initiator.getCollectBadgeTimeoutMs();
    }

    @Override
    public boolean isLocal() {
        return initiator.isLocal();
    }

    @Override
    public void notifyAssignSuccessful() {
        boolean all;
        synchronized (this) {
            all = !failed && ++successfulAssigns == devices.size();
        }
        if (all) {
            initiator.notifyAssignSuccessful();
        }
    }

    @Override
    public void notifyFailed() {
        synchronized (this) {
            if (failed) {
                return;
            }
            failed = true;
        }
        initiator.notifyFailed();
    }

    @Override
    public void notifyBadgeRemoved(DeviceController device) {
        initiator.notifyBadgeRemoved(device);
    }

    @Override
    public void notifyBadgeReturned(DeviceController device) {
        initiator.notifyBadgeReturned(device);
    }

    @Override
    public void notifySuccess() {
        boolean all;
        synchronized (this) {
            all = !failed && ++successes == devices.size();
        }
        if (all) {
            initiator.notifySuccess();
        }
    }
}
