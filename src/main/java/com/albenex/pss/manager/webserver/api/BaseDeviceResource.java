package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceController;

/**
 * Base of the sub-resources for one device (/devices/d/{deviceId}/...): it finds the device's
 * controller by its id (404 when there is none) and what the caller may do with the device.
 */
public abstract class BaseDeviceResource extends PssSubResource {

    protected final String did;

    protected BaseDeviceResource(PssResourceContext resourceContext, String did) {
        super(resourceContext);
        this.did = did;
    }

    /** The device's controller; 404 when no device has this id. */
    protected DeviceController getDeviceController() {
        DeviceController controller = getLogic().deviceLogic().findDeviceController(did);
        if (controller == null) {
            throw notFound();
        }
        return controller;
    }

    /**
     * The controller of a device for another resource: 404 when no device has this id or the
     * caller cannot see it.
     */
    public static DeviceController getDeviceController(PssResource resource, String did) {
        DeviceController controller = did == null ? null : resource.getLogic().deviceLogic().findDeviceController(did);
        if (controller == null || !new DeviceAllowedActions(controller, resource.getVisit()).isVisible()) {
            throw notFound();
        }
        return controller;
    }

    /** What the caller's visit may do with this device. */
    protected DeviceAllowedActions getAllowedActions() {
        return new DeviceAllowedActions(getDeviceController(), getVisit());
    }
}
