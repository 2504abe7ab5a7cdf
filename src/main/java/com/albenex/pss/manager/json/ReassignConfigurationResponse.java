/*
 * JSON reply to a reassign configuration, with a success flag and the resulting field trip
 * metadata, both read-only and set by reflective deserialization.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.metadata.DeviceFieldTripMetadata;

import java.io.Serializable;

public class ReassignConfigurationResponse
implements Serializable {
    private static final long serialVersionUID = -2616245312811096804L;

    private boolean success;
    private DeviceFieldTripMetadata fieldTripMetadata;

    protected ReassignConfigurationResponse() {}

    public boolean isSuccess() {
        return success;
    }

    public DeviceFieldTripMetadata getFieldTripMetadata() {
        return fieldTripMetadata;
    }
}
