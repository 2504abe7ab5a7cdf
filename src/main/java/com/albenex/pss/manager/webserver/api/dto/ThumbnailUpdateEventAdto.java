package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the thumbnail update event.
 */
public class ThumbnailUpdateEventAdto {

    public ThumbnailAdto thumbnail;
    public boolean isLocal;
    public boolean isRestricted;
    public String allowedActions;
}
