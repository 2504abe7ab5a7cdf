/*
 * Mutable set of three permissions tied to one connection handle. The handle is fixed at
 * construction and has no setter, while the flags can change afterwards.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * What a device may do over one connection: stream over WebSocket, dock (be managed) and upload
 * footage.
 */
public class BehaviourConfiguration implements Serializable {
    private static final long serialVersionUID = 1L;

    private ConnectionHandle connection;
    /**
     * All three flags start false, so a new configuration allows nothing until a setter switches a
     * flag on.
     */
    private boolean wsStreamEnabled;
    private boolean dockingAllowed;
    private boolean uploadEnabled;

    public BehaviourConfiguration(ConnectionHandle connection) {
        this.connection = connection;
    }

    public ConnectionHandle getConnection() {
        return connection;
    }

    public boolean isWsStreamEnabled() {
        return wsStreamEnabled;
    }

    public void setWsStreamEnabled(boolean wsStreamEnabled) {
        this.wsStreamEnabled = wsStreamEnabled;
    }

    public boolean isDockingAllowed() {
        return dockingAllowed;
    }

    public void setDockingAllowed(boolean dockingAllowed) {
        this.dockingAllowed = dockingAllowed;
    }

    public boolean isUploadEnabled() {
        return uploadEnabled;
    }

    public void setUploadEnabled(boolean uploadEnabled) {
        this.uploadEnabled = uploadEnabled;
    }
}
