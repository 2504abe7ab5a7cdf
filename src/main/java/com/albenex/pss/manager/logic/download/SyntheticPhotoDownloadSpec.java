package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.VideoFile;

/**
 * What a photo made on the server from a downloaded video is taken from: the source video and the
 * offset into it, in milliseconds, of the frame to capture.
 */
public class SyntheticPhotoDownloadSpec {

    private final VideoFile sourceVideo;
    private final long offsetMs;

    public SyntheticPhotoDownloadSpec(VideoFile sourceVideo, long offsetMs) {
        this.sourceVideo = sourceVideo;
        this.offsetMs = offsetMs;
    }

    public VideoFile getSourceVideo() {
        return sourceVideo;
    }

    public long getOffsetMs() {
        return offsetMs;
    }
}
