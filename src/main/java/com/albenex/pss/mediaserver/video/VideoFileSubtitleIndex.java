package com.albenex.pss.mediaserver.video;

/**
 * The index of a file's subtitle (burn-in or GPS) stream.
 */
public interface VideoFileSubtitleIndex extends VideoFileIndex {

    SubtitleStreamMetadata getMetadata();
}
