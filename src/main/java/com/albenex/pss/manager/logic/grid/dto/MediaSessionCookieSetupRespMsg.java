package com.albenex.pss.manager.logic.grid.dto;

/**
 * The core's answer to MEDIA_COOKIE_REQ: the cookie value, or null when the token is not valid.
 */
public class MediaSessionCookieSetupRespMsg extends GridMsgWithId {
    public String cookieValue;
}
