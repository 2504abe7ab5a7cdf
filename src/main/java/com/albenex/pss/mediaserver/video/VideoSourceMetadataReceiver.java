package com.albenex.pss.mediaserver.video;

/**
 * Receives the metadata read from a video source, or the error that stopped it being read.
 */
public interface VideoSourceMetadataReceiver {

    void receiveMeta(VideoSourceMetadata metadata, String error, int metaFlags);
}
