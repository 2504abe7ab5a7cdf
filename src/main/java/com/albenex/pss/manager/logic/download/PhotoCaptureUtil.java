package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDownloadInfo;

import java.util.Date;

/**
 * The record facts of a photo captured from a frame of a recording.
 */
public final class PhotoCaptureUtil {

    private PhotoCaptureUtil() {
    }

    /**
     * A photo is one instant: it starts and ends at its capture time and has no codecs, frame
     * timing or audio.
     *
     * @param location where the photo was taken, or null
     * @param digest SHA-256 of the photo file
     */
    public static VideoDownloadInfo getDownloadInfoForPhotoCapture(GeoLocation location, byte[] digest, Date captureTime,
            int frameWidth, int frameHeight, SimpleTransformMatrix transform) {
        return new VideoDownloadInfo(captureTime, captureTime, null, null, 0L, null, true, null, frameWidth, frameHeight,
                null, 0, 0, 0, transform, null, null, null, null, digest, location, 0L, false, null, null, false);
    }

    /** The time of the frame offsetMs into a recording that started at start; null when start is. */
    public static Date getTimestampFromStartAndOffset(Date start, long offsetMs) {
        return start == null ? null : new Date(start.getTime() + offsetMs);
    }
}
