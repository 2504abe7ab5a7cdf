/*
 * Carries one media source, visit and group id into every MediaGroupBatchImpl it creates, so all
 * its batches register resources under the same session and group.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.auth.PssVisit;

/**
 * The media group mgroupid of the media session held by the API session ({@link MediaSource}).
 */
public class MediaGroupImpl implements MediaGroup {

    private final MediaSource source;
    private final PssVisit visit;
    private final String mgroupId;

    public MediaGroupImpl(MediaSource source, PssVisit visit, String mgroupId) {
        this.source = source;
        this.visit = visit;
        this.mgroupId = mgroupId;
    }

    public MediaSource getSource() {
        return source;
    }

    public String getMgroupId() {
        return mgroupId;
    }

    @Override
    public MediaGroupBatch createBatch(boolean forPlayback, MediaGroupBatchCookieDirectiveTarget cookieTarget) {
        // Each call makes a fresh batch with its own cookie flag, so cookie setup happens once per
        // batch, not once per group.
        return new MediaGroupBatchImpl(source, visit, mgroupId, forPlayback, cookieTarget);
    }
}
