/*
 * Holds the device ids to assign to a group; the second constructor keeps the given collection
 * itself, not a copy.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.Collection;

public class AssignDeviceGroupAdto {

    public Collection<String> deviceIds;

    public AssignDeviceGroupAdto() {

    }

    public AssignDeviceGroupAdto( Collection<String> deviceIds) {
        this.deviceIds = deviceIds;
    }
}
