package com.albenex.pss.manager.webserver.api;

/**
 * Where a batch of media requests sends what the client needs to get the media session cookie:
 * a Set-Cookie on the response when the media comes from this server (server null), or a cookie
 * setup directive for the named media server.
 */
@FunctionalInterface
public interface MediaGroupBatchCookieDirectiveTarget {
    void setupMediaCookie(MediaSource source, String server);
}
