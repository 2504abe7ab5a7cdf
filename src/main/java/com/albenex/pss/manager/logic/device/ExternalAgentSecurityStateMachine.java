/*
 * Tracks whether a device connected through an external agent must be treated as locked because
 * its server-to-client verification failed, and caches that verdict under a mutex. isClientTrusted
 * evaluates lazily. updateStatusForIdleConnectedState clears the cache so the verdict is
 * recomputed, and for an untrusted client it marks the session Untrusted and adds a download
 * warning.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityEvaluator;
import com.albenex.pss.manager.logic.vma.VmaConfigurationAdaptor;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.DeviceDownloadUnverifiedWarning;

public class ExternalAgentSecurityStateMachine {
    private final Object mutex = new Object();
    private final ExternalAgentDeviceController controller;
    private final Logic logic;
    /**
     * Null means not yet evaluated. It is read and written only while holding mutex.
     */
    private Boolean lockedCached;

    public ExternalAgentSecurityStateMachine(ExternalAgentDeviceController controller, Logic logic) {
        this.controller = controller;
        this.logic = logic;
    }

    public boolean updateStatusForIdleConnectedState() {
        synchronized (mutex) {
            // Force next evaluation
            lockedCached = null;
            if (isClientTrusted())
                return false;
        }
        // The status changes happen outside the mutex. True is returned only when the Untrusted
        // status and the warning were applied.
        DeviceController deviceController = controller.getController();
        if (deviceController == null)
            return false;
        deviceController.getStatus().setSessionStatus(DeviceStatus.Session.Untrusted, false);
        deviceController.addCannotDownloadWarning(new DeviceDownloadUnverifiedWarning(DeviceShim.createFromController(deviceController), false));
        return true;
    }

    public boolean isClientTrusted() {
        synchronized (mutex) {
            if (lockedCached == null)
                lockedCached = evaluateClientLocked();
            return !lockedCached;
        }
    }

    /**
     * Locking is off unless the configuration asks for it. When it does, any server-to-client
     * status other than SUCCESS locks the client.
     */
    private boolean evaluateClientLocked() {
        VmaConfigurationAdaptor vmaConfigurationAdaptor = logic.vmaLogic().getConfigurationAdaptor();
        if (!vmaConfigurationAdaptor.shouldLockClientsWithFailedServerToClientVerification())
            return false;
        var securityEvaluation = controller.getSecurityEvaluation();
        return securityEvaluation.serverToClientEvaluation().status()
               != ExternalAgentSecurityEvaluator.AgentSecurityReportStatus.SUCCESS;
    }
}
