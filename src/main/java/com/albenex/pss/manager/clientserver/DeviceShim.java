package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.logic.device.DeviceController;

import java.io.Serializable;
import java.util.Objects;

/**
 * A small serialisable stand-in for a device (its id and display id), for warnings and for clients
 * that must not hold the device itself. Two shims are equal when their device ids are.
 */
public class DeviceShim implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String did;
    private final String displayId;

    public DeviceShim(String did, String displayId) {
        this.did = did;
        this.displayId = displayId;
    }

    public static DeviceShim createFromController(DeviceController controller) {
        return new DeviceShim(controller.getDid(), controller.getDisplayId());
    }

    public String getDid() {
        return did;
    }

    public String getDisplayId() {
        return displayId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceShim && Objects.equals(did, ((DeviceShim) o).did);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(did);
    }

    @Override
    public String toString() {
        return displayId;
    }
}
