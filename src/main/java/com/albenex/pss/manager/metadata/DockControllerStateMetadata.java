package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerTempState;

import java.util.Date;

/**
 * The state of one dock controller as a site reports it to its central server, which mirrors it
 * onto its own record (DockControllerController.updateFromSiteMetadata): the dock controller, its
 * serial, type, hardware revision, software and time zone, whether it is connected, its mode and
 * temporary state, where it is, when it was first and last seen, and whether it was deleted.
 */
public class DockControllerStateMetadata {
    public DockControllerMetadata dc;
    public String serial;
    public String type;
    public String hwRev;
    public String svnUrlTail;
    public String timeZone;
    public boolean connected;
    public DockControllerController.Mode mode;
    public DockControllerTempState tempState;
    public AuditLocationMetadata location;
    public Date firstSeen;
    public Date lastSeen;
    public boolean deleted;
    public Date deletedTime;

    public DockControllerStateMetadata() {
    }

    public boolean isConnected() {
        return connected;
    }

    public DockControllerTempState getTempState() {
        return tempState;
    }
}
