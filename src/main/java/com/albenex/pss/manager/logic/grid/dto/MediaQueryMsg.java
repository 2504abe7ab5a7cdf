package com.albenex.pss.manager.logic.grid.dto;

/**
 * A media worker asks the core for a media session's resource (as ReadableMediaResourceStore.getAsync).
 */
public class MediaQueryMsg extends GridMsgWithId {
    public int sessionNumber;
    public String resourceName;
    public String annotationId;
}
