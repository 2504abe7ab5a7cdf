package com.albenex.pss.manager.webserver.api.dto;

/**
 * Web API JSON for the thumbnail update event.
 */
public class ThumbnailUpdateEventAdto {

    public ThumbnailAdto thumbnail;
    public boolean isLocal;
    public boolean isRestricted;
    public String allowedActions;

    public ThumbnailUpdateEventAdto() {
    }

    /** The thumbnail itself is set afterwards, when the clip can have one. */
    public ThumbnailUpdateEventAdto(boolean isLocal, boolean isRestricted, String allowedActions) {
        this.isLocal = isLocal;
        this.isRestricted = isRestricted;
        this.allowedActions = allowedActions;
    }
}
