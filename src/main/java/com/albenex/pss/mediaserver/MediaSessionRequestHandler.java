package com.albenex.pss.mediaserver;

/**
 * A media server that can take the media sessions of API sessions: it says where clients reach it
 * and where the media session cookie has to be set up for it.
 * <p>
 * A handler is described by its media URL base and the server of its cookie, which is what media
 * URLs and cookie setup directives ({@code MediaSource.getCookieSetupDirective(server)}) need.
 */
public interface MediaSessionRequestHandler {

    /**
     * The base of the media URLs of this media server, ending in '/', e.g. "/media/"; the session
     * number, secret and resource name follow it.
     */
    String getMediaBaseUrl();

    /**
     * The server on which the client must set up the media session cookie through a directive, or
     * null when the media server is reached through the server that answers the API request (the
     * cookie is then set on the response itself).
     */
    String getCookieServer();
}
