package com.albenex.pss.manager.webserver.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the media cookie setup directives of a batch whose results go out in a feed event
 * rather than an HTTP response: the client cannot be sent a Set-Cookie there, so even this
 * server's cookie is set up through a directive ("origin;token").
 */
public class MediaCookieEventSetup implements MediaGroupBatchCookieDirectiveTarget {

    private final List<String> directives = new ArrayList<>();

    @Override
    public synchronized void setupMediaCookie(MediaSource source, String server) {
        if (source != null) {
            directives.add(source.getCookieSetupDirective(server));
        }
    }

    /** The directives, comma separated; null when there are none. */
    public synchronized String toEventString() {
        return directives.isEmpty() ? null : String.join(",", directives);
    }
}
