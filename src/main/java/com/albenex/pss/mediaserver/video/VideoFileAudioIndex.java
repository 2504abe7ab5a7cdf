package com.albenex.pss.mediaserver.video;

/**
 * The index of one of a file's audio streams.
 */
public interface VideoFileAudioIndex extends VideoFileIndex {

    /** the stream's metadata, null when the file has no audio */
    AudioStreamMetadata getMetadata();
}
