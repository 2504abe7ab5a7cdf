package com.albenex.pss.manager.webserver.rtsp;

import io.netty.buffer.ByteBuf;

/**
 * Rebuilds the frames of one media stream from its RTP packets, in the way the stream's payload
 * format requires, and hands them to its listener. One is made per stream by the stream's
 * metadata, and fed by the RTP socket of that stream.
 */
public interface RtpDepacketizer {

    /** Sets where rebuilt frames go; frames arriving with no listener are dropped. */
    void setListener(RtpDepacketizerListener listener);

    /**
     * Takes one RTP packet (header included). The depacketizer does not keep the buffer: the
     * caller still owns it once this returns.
     */
    void receiveRtpPacket(ByteBuf packet);

    /**
     * The sequence number of the first packet sent for the playback (from the RTSP RTP-Info
     * header): packets numbered before it are dropped.
     */
    void setInitialSeqNo(int seqNo);

    /**
     * Added to the RTP timestamp of every packet before it becomes the frame timestamp (the
     * negated RTP-Info timestamp makes the first frame of the playback time zero).
     */
    void setTimestampAdjust(int timestampAdjust);
}
