package com.albenex.pss.mediaserver.video;

/**
 * The frame index of one stream of a media file: for each frame (in decode order) its display
 * time in seconds, its position and size in the file and its flags.
 */
public interface VideoFileIndex {

    /** flag bits of a frame decoding can start at */
    int FLAG_SYNC_POINT = 1;
    /** flag bit of a frame nothing else refers to (may be dropped) */
    int FLAG_DISPOSABLE = 0x10;

    /** the stream's length in seconds */
    double getVideoDuration();

    int getFrameCount();

    double getTimestamp(int frame);

    long getPosition(int frame);

    int getFrameSize(int frame);

    int getFlags(int frame);

    default boolean isSyncPoint(int frame) {
        return (getFlags(frame) & FLAG_SYNC_POINT) != 0;
    }

    /**
     * The last frame (in decode order) shown at or before the time, or -1 when the time is before
     * the first frame.
     */
    int findFrameAtOrBefore(double time);

    /** The last sync point at or before the frame, or -1 when there is none. */
    default int findSyncPointAtOrBefore(int frame) {
        for (int i = Math.min(frame, getFrameCount() - 1); i >= 0; i--) {
            if (isSyncPoint(i)) {
                return i;
            }
        }
        return -1;
    }
}
