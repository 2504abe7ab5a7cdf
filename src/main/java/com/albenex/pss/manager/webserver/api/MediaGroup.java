package com.albenex.pss.manager.webserver.api;

/**
 * The client's media group (mgroupid) in the media session of its API session: the media
 * resources (playback, thumbnails, annotations) made for one page or view of the client.
 */
public interface MediaGroup {

    /**
     * Starts a batch of media resources.
     * @param forPlayback - true when the batch serves playback rather than thumbnails
     * @param cookieTarget - where the media cookie setup goes; null for none
     */
    MediaGroupBatch createBatch(boolean forPlayback, MediaGroupBatchCookieDirectiveTarget cookieTarget);
}
