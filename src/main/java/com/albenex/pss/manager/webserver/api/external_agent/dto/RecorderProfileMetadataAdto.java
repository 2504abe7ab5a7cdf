package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.io.Serializable;

/**
 * The recorder profile of a field trip: its pre-record length (see RecorderProfileMetadata).
 */
public class RecorderProfileMetadataAdto implements Serializable {
    private static final long serialVersionUID = 1L;

    public int preStartMinutes;
    public int preStartSeconds;
}
