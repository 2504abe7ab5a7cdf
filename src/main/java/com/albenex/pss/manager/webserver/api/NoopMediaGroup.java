/*
 * Stands in as the media group when a request cannot reach media, and remembers the reason it was
 * given. Each batch it creates answers thumbnail requests with an "unavailable" marker, or nothing
 * when no thumbnail was asked for. It refuses playback and annotation calls with a 400 that
 * carries that reason. The batch flags and cookie target are ignored, and closing a batch has
 * nothing to release.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.PlayableClip;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.webserver.api.dto.PlayRecordingAdto;
import com.albenex.pss.manager.webserver.api.dto.ThumbnailAdto;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * The media group of a request that cannot have media resources (no visit, a sessionless visit,
 * no HTTP session or no mgroupid). Listings get thumbnails that say the media is unavailable;
 * playback and annotations are refused with the reason.
 */
public class NoopMediaGroup implements MediaGroup {

    /**
     * Text appended to every refusal ("No media: " + reason), so the client sees why media is
     * missing.
     */
    private final String reason;

    public NoopMediaGroup(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    @Override
    public MediaGroupBatch createBatch(boolean forPlayback, MediaGroupBatchCookieDirectiveTarget cookieTarget) {
        return new MediaGroupBatch() {
            @Override
            public ThumbnailAdto getThumbnail(VideoFileClipBuffer buffer, ThumbnailMode mode, double defaultOffset, Double requestedOffset) {
                // No thumbnail was requested, so none is returned, not even the unavailable
                // marker.
                if (mode == ThumbnailMode.NONE) {
                    return null;
                }
                // The marker type tells the client to draw a placeholder; no image data or offset
                // is attached.
                return new ThumbnailAdto(ThumbnailAdto.ThumbnailExpressionType.UNAVAILABLE, null);
            }

            @Override
            public PlayRecordingAdto getPlayResource(PlayableClip clip) {
                throw refused();
            }

            @Override
            public long createAnnotation(String annotationConfig) {
                throw refused();
            }

            @Override
            public void deleteAnnotation(long annotationId) {
                throw refused();
            }

            // The batch holds no resources, so closing it does nothing.
            @Override
            public void close() {
            }
        };
    }

    /**
     * Returns rather than throws the exception so each caller can write "throw refused()". The
     * response is a plain-text 400.
     */
    private WebApplicationException refused() {
        return new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                .entity("No media: " + reason).type(MediaType.TEXT_PLAIN_TYPE).build());
    }
}
