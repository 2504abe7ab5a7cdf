/*
 * Carries the base station, device and field trip ids plus the base station UUID for a
 * reassignment. The values are fixed at construction and no getters expose them.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;

public class ReassignConfiguration implements Serializable
{
    private static final long serialVersionUID = 4814248998583668375L;

    private int    basestationId;
    private int    deviceId;
    private int    fieldTripId;
    private String basestationUuid;

    /**
     * Leaves every field at zero or null.
     */
    protected ReassignConfiguration()
    {
    }

    public ReassignConfiguration(int basestationId,
                                 int deviceId,
                                 int fieldTripId,
                                 String basestationUuid)
    {
        this.basestationId   = basestationId;
        this.deviceId        = deviceId;
        this.fieldTripId     = fieldTripId;
        this.basestationUuid = basestationUuid;
    }
}
