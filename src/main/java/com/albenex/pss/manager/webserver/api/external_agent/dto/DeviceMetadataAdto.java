package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.io.Serializable;

/**
 * The device of a field trip, as it reports itself (see DeviceMetadata).
 */
public class DeviceMetadataAdto implements Serializable {
    private static final long serialVersionUID = 1L;

    public String longId;
    public String shortId;
    public int randomId;
    public boolean source;
}
