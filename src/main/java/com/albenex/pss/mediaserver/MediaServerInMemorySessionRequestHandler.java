package com.albenex.pss.mediaserver;

/**
 * The media servlet of this process, whose sessions live in this process's memory (the media
 * resource store), reached under a URL prefix: a visit that comes in through a custom URL prefix
 * (a passthrough from another server) must be given media URLs under that prefix too. The cookie
 * is then set on the API response, as the prefix leads to this same server.
 */
public class MediaServerInMemorySessionRequestHandler implements MediaSessionRequestHandler {

    /** where the media servlet is mounted on this server */
    public static final String MEDIA_PATH = "/media/";

    private final String mediaBaseUrl;

    /**
     * @param customUrlPrefix - the prefix clients reach this server under, or null/empty for none
     */
    public MediaServerInMemorySessionRequestHandler(String customUrlPrefix) {
        String prefix = customUrlPrefix == null ? "" : customUrlPrefix;
        while (prefix.endsWith("/")) {
            prefix = prefix.substring(0, prefix.length() - 1);
        }
        this.mediaBaseUrl = prefix + MEDIA_PATH;
    }

    @Override
    public String getMediaBaseUrl() {
        return mediaBaseUrl;
    }

    @Override
    public String getCookieServer() {
        return null;
    }
}
