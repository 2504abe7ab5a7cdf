package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import io.netty.buffer.ByteBuf;

/**
 * Receives what an {@link RtpDepacketizer} rebuilds from the RTP packets of one stream.
 */
public interface RtpDepacketizerListener {

    /**
     * A complete frame. The listener owns the frame metadata and must release it (see
     * {@link RtspFrameMeta#release()}) once it has finished with the frame buffer.
     */
    void receiveFrame(RtspFrameMeta meta, ByteBuf frame);

    /**
     * The stream's format, learnt or changed in band (for example from H.264 parameter sets).
     * The side the depacketizer does not handle is null.
     */
    void metadataUpdated(VideoStreamMetadata videoMeta, AudioStreamMetadata audioMeta);

    /**
     * Packets were lost or arrived out of order, so frames are dropped until the stream can be
     * decoded again (for video, until the next key frame).
     */
    void streamSyncLost(String message);
}
