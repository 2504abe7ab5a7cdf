/*
 * IP status report for one interface, carrying an event and IPv4 settings. Identity is the
 * interface handle alone, so hashed collections keep one status per interface and a newer report
 * replaces an older one on equal keys.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.util.DataEvent;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class IpStatus
implements Serializable {
    private static final long serialVersionUID = -5046398414994369621L;

    /**
     * The JSON key is interface, a Java keyword, hence the rename.
     */
    @SerializedName("interface")
    private InterfaceHandle interfaceHandle;
    private DataEvent event;
    private Ipv4Settings ipv4;

    protected IpStatus() {}

    @Override
    public boolean equals(Object obj) {
        // The event and IPv4 settings are ignored, so two reports for the same interface compare
        // equal even when their contents differ.
        return (obj == this) ||
                (obj instanceof IpStatus && ((IpStatus)obj).interfaceHandle.equals(interfaceHandle));
    }

    @Override
    public int hashCode() {
        return interfaceHandle.hashCode();
    }

    @Override
    public String toString() {
        return "" + event + " " + interfaceHandle;
    }

    public InterfaceHandle getInterface() {
        return interfaceHandle;
    }

    public DataEvent getEvent() {
        return event;
    }

    /**
     * The only setter, letting the event be changed after deserialization.
     */
    public void setEvent(DataEvent event) {
        this.event = event;
    }

    public Ipv4Settings getIpv4() {
        return ipv4;
    }
}
