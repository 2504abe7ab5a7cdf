package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.io.Serializable;

/**
 * The basestation a field trip started at, as the device reports it (see BasestationMetadata).
 */
public class BasestationMetadataAdto implements Serializable {
    private static final long serialVersionUID = 1L;

    public int randomId;
    public String uuid;
    public String displayName;
}
