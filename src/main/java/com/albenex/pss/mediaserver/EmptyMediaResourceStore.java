package com.albenex.pss.mediaserver;

import java.util.function.Consumer;

/**
 * A resource store that holds nothing: every lookup answers null. Used when a media server has no
 * store to read from.
 */
public class EmptyMediaResourceStore implements ReadableMediaResourceStore {

    @Override
    public void getAsync(int sessionNumber, String resourceName, String annotationId, Consumer<MediaResourceDto> callback) {
        callback.accept(null);
    }

    @Override
    public void addSessionListener(MediaSessionListener listener) {
    }

    @Override
    public void removeSessionListener(MediaSessionListener listener) {
    }
}
