/*
 * Identifies a network interface either as a Bluetooth BNEP device id or as a wifi name, selected
 * by type. Equality, hashing and text all switch on that type and use only the field it selects.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;

public class InterfaceHandle
implements Serializable {
    private static final long serialVersionUID = -306801582476157291L;

    private IfType type;
    private BtDeviceId bnep;
    private String wifi;

    protected InterfaceHandle() {}

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof InterfaceHandle)) {
            return false;
        }
        
        InterfaceHandle interfaceHandle = (InterfaceHandle)obj;
        if (type != interfaceHandle.getType()) {
            return false;
        }

        // Only the field matching the type is compared, e.g. two wifi handles named the same are
        // equal whatever their bnep fields hold.
        switch (type) {
        case bnep:
            return bnep.equals(interfaceHandle.getBnep());
        case wifi:
            return wifi.equals(interfaceHandle.getWifi());
        default:
            return false;
        }
    }

    @Override
    public int hashCode() {
        switch (type) {
        case bnep:
            return bnep.hashCode();
        case wifi:
            return wifi.hashCode();
        default:
            // Types other than bnep and wifi fall back to identity hashing, matching equals, which
            // treats such handles as equal only to themselves.
            return super.hashCode();
        }
    }

    @Override
    public String toString() {
        String str;
        switch (type) {
        case bnep:
            str = bnep.toString();
            break;
        case wifi:
            str = wifi;
            break;
        default:
            str = "?";
        }
        // Renders as type/detail, e.g. a wifi handle for wlan0 prints wifi/wlan0.
        return "" + type + "/" + str;
    }

    public IfType getType() {
        return type;
    }

    public BtDeviceId getBnep() {
        return bnep;
    }

    public String getWifi() {
        return wifi;
    }
}
