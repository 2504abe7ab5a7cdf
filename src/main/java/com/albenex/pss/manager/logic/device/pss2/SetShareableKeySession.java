/*
 * Authenticates with the reset key, sends the given key to the device over SSH, then stops the
 * session. connected records success in okay or the throwable in error and always returns STOP,
 * which queues the disconnect. The disconnect sets a final status from that outcome and, only
 * after a success, asks the controller to auto-associate.
 */
package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.logic.device.discovery.DeviceConnectionData;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.ssh.SetShareableKey;
import com.albenex.pss.util.Log;

import java.util.concurrent.ExecutorService;

public class SetShareableKeySession extends DeviceSession {

    private static final Log LOG = Log.makeLog();
    
    /**
     * The key sent to the device; the connection itself authenticates with the reset key from
     * getConnectionKey.
     */
    private Key key;
    private Throwable error;
    private boolean okay;

   
    public SetShareableKeySession(DeviceConnectionData connectionData, Pss2DeviceController deviceController, Logic logic, 
                PssServerListenerSet listenerSet, ExecutorService executor, Key key) {
        super(connectionData, deviceController, logic, listenerSet, executor);
        this.key = key;
    }

    @Override
    protected TaskResult connected() {
       	try {
    		okay = false;
            deviceController.setStatus(DeviceStatus.Session.ShareableKeyRequest);
            LOG.info("Setting shareable key: %s", key);
            new SetShareableKey(connection, key).run();
            LOG.info("Shareable key set");
            okay = true;
		}
		catch (Throwable e) {
			LOG.error(e, "Error after connection");
			error = e;
		}
        return TaskResult.STOP;
    }

    @Override
    protected Key getConnectionKey() {
        return Key.reset(logic.getInitSettings());
    }
    
    /**
     * autoAssociate runs after the connection is closed and the final status is set, and only when
     * the key was set.
     */
    @Override
    protected void disconnect() {
        super.disconnect();
        if (okay)
        	deviceController.autoAssociate();
    }

    /**
     * Bypasses updatesDeviceStatus for the two key statuses. The base status applies only when
     * connected never ran, e.g. after a rejected key.
     */
    @Override
    protected void restoreDisconnectedStatus() {
    	if (error != null)
    		deviceController.setStatus(DeviceStatus.Session.ShareableKeyError);
    	else if (okay)
    		deviceController.setStatus(DeviceStatus.Session.ShareableKeySet);
    	else
    		super.restoreDisconnectedStatus();
    }

}
