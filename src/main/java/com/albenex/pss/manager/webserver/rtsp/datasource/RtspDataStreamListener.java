package com.albenex.pss.manager.webserver.rtsp.datasource;

import io.netty.buffer.ByteBuf;

import java.util.Date;

/**
 * Receives what one playing data stream produces: that playback started (with the range start it
 * started from, null for live), that its source (re)started with the given streams, the frames,
 * and that playback ended, with the last video and audio timestamps sent.
 */
public interface RtspDataStreamListener {
    void playbackStarted(Double startNpt);

    void subSourceStarted(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, Date startTime);

    void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame);

    void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame);

    void playbackEnded(RtspDataStreamEndReason reason, String message, int lastVideoTimestamp, int lastAudioTimestamp);
}
