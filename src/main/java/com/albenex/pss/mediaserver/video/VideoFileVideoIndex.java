package com.albenex.pss.mediaserver.video;

/**
 * The index of a file's video stream.
 */
public interface VideoFileVideoIndex extends VideoFileIndex {

    /** the stream's metadata, null when the file has no video */
    VideoStreamMetadata getMetadata();

    /**
     * How many frames later (positive) or earlier the frame is shown than it is decoded; 0 for
     * files without reordered frames.
     */
    int getDecodeToDisplayOffset(int frame);
}
