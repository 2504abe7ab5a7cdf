/*
 * Authenticates with the reset key, runs a factory reset over the SSH connection, then stops the
 * session. connected records success in okay or the throwable in error and always returns STOP,
 * which queues the disconnect. restoreDisconnectedStatus then turns that outcome into the device's
 * final status.
 */
package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.logic.device.discovery.DeviceConnectionData;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.ssh.FactoryReset;
import com.albenex.pss.util.Log;

import java.util.concurrent.ExecutorService;

public class FactoryResetSession extends DeviceSession {
    
    private static final Log LOG = Log.makeLog();

    private Throwable error;
    private boolean okay;
    
    public FactoryResetSession(DeviceConnectionData connectionData, Pss2DeviceController deviceController, 
            Logic logic, PssServerListenerSet listenerSet, ExecutorService executor) {
        super(connectionData, deviceController, logic, listenerSet, executor);
    }

    @Override
    protected TaskResult connected() {
    	try {
    		// Reset first so that a throw from the reset leaves okay false.
    		okay = false;
            deviceController.setStatus(DeviceStatus.Session.FactoryResetRequest);
            LOG.info("Requesting factory reset");
            new FactoryReset(connection).run();
            LOG.info("Factory reset requested");
            okay = true;
		}
		catch (Throwable e) {
			LOG.error(e, "Error in connected()");
			error = e;
		}
        return TaskResult.STOP;
    }

	@Override
	protected Key getConnectionKey() {
	    return Key.reset(logic.getInitSettings());
	}
    
    /**
     * Bypasses updatesDeviceStatus for these two statuses. The base status applies only when
     * connected never ran, e.g. after a rejected key.
     */
    @Override
    protected void restoreDisconnectedStatus() {
    	if (error != null)
    		deviceController.setStatus(DeviceStatus.Session.FactoryResetRequestFailed);
    	else if (okay)
    		deviceController.setStatus(DeviceStatus.Session.FactoryResetRequested);
    	else
    		super.restoreDisconnectedStatus();
    }
}
