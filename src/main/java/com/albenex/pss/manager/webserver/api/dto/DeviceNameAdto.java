package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.DeviceController;

/**
 * Web API JSON naming a device: its id, its name and the id shown to users.
 */
public class DeviceNameAdto {

    public String did;
    public String name;
    public String displayId;

    public DeviceNameAdto() {
    }

    public DeviceNameAdto(DeviceController controller) {
        this.did = controller.getDid();
        this.name = controller.getShortId();
        this.displayId = controller.getDisplayId();
    }
}
