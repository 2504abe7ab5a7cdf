/*
 * Gathers public, directly writable fields describing a device on a field trip: base station,
 * device, operator, recorder profile, identifiers, start time and the reassignment flag.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.io.Serializable;
import java.util.Date;

public class DeviceFieldTripMetadataAdto implements Serializable
{
    private static final long serialVersionUID = -1349725319224433613L;

    public BasestationMetadataAdto      basestation;
    public DeviceMetadataAdto           device;
    public int                          randomId;
    public int                          recorderIdentifier;
    public Date                         startTimestamp;
    public DeviceOperatorAdto           operator;
    public RecorderProfileMetadataAdto  recorderProfile;
    /**
     * Boxed so it can be null, unlike the primitive fields.
     */
    public Integer                      preRecordSecs;
    public boolean                      autoReassign;
}
