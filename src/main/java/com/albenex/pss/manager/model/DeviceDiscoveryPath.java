package com.albenex.pss.manager.model;

import com.albenex.pss.manager.json.UsbDriverDevice;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;

import java.net.InetAddress;

/**
 * One way a device was found and can be reached: its address, and whether the path is USB,
 * through a dock controller, or the device's management interface.
 */
public interface DeviceDiscoveryPath {

    InetAddress getAddress();

    /**
     * True when the device was reached on its management interface.
     */
    boolean isFromManagementInterface();

    /**
     * True when the discovery gave everything needed to connect, not only that the device is
     * there.
     */
    boolean providesFullDiscoveryData();

    /**
     * True when losing this path means the device was taken away, rather than just not seen.
     */
    boolean isDetachExplicit();

    boolean isUsb();

    /**
     * The USB device of the path; null when it is not a USB path.
     */
    UsbDriverDevice getPssUsb();

    /**
     * The dock controller the device sits in; null when not docked in one.
     */
    DockControllerController getDockController();

    /**
     * True when no other party can use the device's management access over this path.
     */
    boolean isManagementAccessExclusive();
}
