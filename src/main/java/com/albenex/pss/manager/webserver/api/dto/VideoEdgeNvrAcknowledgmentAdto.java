package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

/**
 * Web API JSON for the video edge nvr acknowledgment.
 */
public class VideoEdgeNvrAcknowledgmentAdto {

    public List<Long> acknowledgements;
    public List<Long> failures;
}
