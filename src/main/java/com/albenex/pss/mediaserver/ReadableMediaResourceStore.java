package com.albenex.pss.mediaserver;

import java.util.function.Consumer;

/**
 * The read side of a media resource store, as used by the media server: looks up a session's
 * resource (locally or, on a grid worker, by asking the core) and reports sessions that end.
 */
public interface ReadableMediaResourceStore {

    /**
     * Looks up a resource and passes it (or null when unknown) to the callback, which may run on
     * another thread.
     * @param sessionNumber - media session number
     * @param resourceName - resource name from the URL
     * @param annotationId - annotation the request names, or null
     * @param callback - receives the resource or null
     */
    void getAsync(int sessionNumber, String resourceName, String annotationId, Consumer<MediaResourceDto> callback);

    void addSessionListener(MediaSessionListener listener);

    void removeSessionListener(MediaSessionListener listener);
}
