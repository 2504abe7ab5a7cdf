package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.mediaserver.response.OutputProgressGraph;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;

/**
 * A resource the media servlet can serve: its video source, the annotation fixed on it, the
 * download file name, whether it may be played (or only shown as thumbnails) and its thumbnail
 * time, plus the progress graph of its last frame-by-frame playback response.
 */
public class MediaResource {

    /**
     * Default thumbnail time when none is set: one second in, or the middle of anything shorter
     * than two seconds (the code names no value; one second skips a black first frame).
     */
    private static final double DEFAULT_THUMBNAIL_SECONDS = 1.0;

    public final RandomAccessVideoSource source;
    public final AnnotationConfig annotation;
    public final String downloadFileName;
    public final boolean allowPlay;
    private final Double thumbnailOffset;
    private volatile OutputProgressGraph lastVideoProgressGraph;

    public MediaResource(RandomAccessVideoSource source, AnnotationConfig annotation, String downloadFileName,
            boolean allowPlay, Double thumbnailOffset) {
        this.source = source;
        this.annotation = annotation;
        this.downloadFileName = downloadFileName;
        this.allowPlay = allowPlay;
        this.thumbnailOffset = thumbnailOffset;
    }

    /**
     * The thumbnail time for a request: the resource's own when set, otherwise the requested one.
     */
    public double getThumbnailOffset(double requested) {
        return thumbnailOffset != null ? thumbnailOffset : requested;
    }

    public static double getDefaultThumbnailOffset(double duration) {
        if (duration <= 0) {
            return 0.0;
        }
        return Math.min(DEFAULT_THUMBNAIL_SECONDS, duration / 2);
    }

    /**
     * Playback and download forms need a playable resource; thumbnails and information forms are
     * always allowed.
     */
    public boolean isFormPermitted(MediaResourceForm form) {
        switch (form.getKind()) {
            case PLAYBACK:
            case DOWNLOAD:
                return allowPlay;
            default:
                return true;
        }
    }

    public OutputProgressGraph getLastVideoProgressGraph() {
        return lastVideoProgressGraph;
    }

    public void setLastVideoProgressGraph(OutputProgressGraph graph) {
        this.lastVideoProgressGraph = graph;
    }
}
