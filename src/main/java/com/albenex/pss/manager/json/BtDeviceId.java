/*
 * Wraps a remote Bluetooth device address as a value whose equality, hash and text all follow that
 * address, so ConnectionHandle can compare links by it.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;
import java.util.Objects;

/**
 * Names a Bluetooth network (BNEP) interface by the address of the remote Bluetooth device.
 */
public class BtDeviceId implements Serializable {
    private static final long serialVersionUID = 1L;

    private String address;

    protected BtDeviceId() {
    }

    public BtDeviceId(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object obj) {
        // A null address equals only another null address, and its hash is 0.
        return obj == this || (obj instanceof BtDeviceId && Objects.equals(((BtDeviceId) obj).address, address));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(address);
    }

    @Override
    public String toString() {
        // A null address prints as "null" rather than throwing.
        return String.valueOf(address);
    }
}
