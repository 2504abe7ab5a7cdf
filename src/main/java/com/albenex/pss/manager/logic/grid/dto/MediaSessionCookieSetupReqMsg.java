package com.albenex.pss.manager.logic.grid.dto;

/**
 * A media worker asks the core to turn a media cookie set-up token (from the core's cookie set-up
 * directive) into the media session cookie value.
 */
public class MediaSessionCookieSetupReqMsg extends GridMsgWithId {
    public String token;
    public boolean crossOrigin;
    public boolean secureCookie;
}
