package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.mediaserver.MediaResourceDto;

/**
 * The core's answer to MEDIA_QUERY: the resource, or null when the session or resource is unknown.
 */
public class MediaQueryRespMsg extends GridMsgWithId {
    public MediaResourceDto resource;
}
