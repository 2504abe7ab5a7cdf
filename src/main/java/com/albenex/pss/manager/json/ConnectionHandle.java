package com.albenex.pss.manager.json;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names one connection a device may make: the interface type and, for a Bluetooth link, the remote
 * device or, for wifi, the network (SSID). The server uses it to tie a network's IP, behaviour and
 * ping settings together.
 */
public class ConnectionHandle implements Serializable {
    private static final long serialVersionUID = 1L;

    private IfType type;
    private BtDeviceId bnep;
    private WifiSSID ssid;

    protected ConnectionHandle() {
    }

    public ConnectionHandle(IfType type, BtDeviceId bnep, WifiSSID ssid) {
        this.type = type;
        this.bnep = bnep;
        this.ssid = ssid;
    }

    public IfType getType() {
        return type;
    }

    public BtDeviceId getBnep() {
        return bnep;
    }

    public WifiSSID getSsid() {
        return ssid;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ConnectionHandle)) {
            return false;
        }
        ConnectionHandle other = (ConnectionHandle) obj;
        return type == other.type && Objects.equals(bnep, other.bnep) && Objects.equals(ssid, other.ssid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, bnep, ssid);
    }
}
