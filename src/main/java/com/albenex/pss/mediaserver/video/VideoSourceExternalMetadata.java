package com.albenex.pss.mediaserver.video;

/**
 * What is known about a recording from outside the file: the wall-clock time of its start (in
 * milliseconds since the epoch) and the stored file size.
 */
public class VideoSourceExternalMetadata {

    public final long startTimeMillis;
    public final long fileSize;

    public VideoSourceExternalMetadata(long startTimeMillis, long fileSize) {
        this.startTimeMillis = startTimeMillis;
        this.fileSize = fileSize;
    }

    /**
     * The same recording with its start moved by offsetMillis, for a clipped or padded view.
     */
    public VideoSourceExternalMetadata withOffset(long offsetMillis) {
        return new VideoSourceExternalMetadata(startTimeMillis + offsetMillis, fileSize);
    }

    @Override
    public String toString() {
        return "VideoSourceExternalMetadata{start=" + startTimeMillis + ", size=" + fileSize + "}";
    }
}
