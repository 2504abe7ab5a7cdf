package com.albenex.pss.manager.webserver.rtsp.datastream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

/**
 * One received audio or video frame held for later use (queued or gathered into a fragment): its
 * data, what travels with it, and when it was received (seconds, relative to the holder's clock;
 * 0 when the holder does not use it).
 */
public class RtspFrame {

    public final float receivedTime;
    public final RtspFrameMeta meta;
    public final ByteBuf frame;

    public RtspFrame(float receivedTime, RtspFrameMeta meta, ByteBuf frame) {
        this.receivedTime = receivedTime;
        this.meta = meta;
        this.frame = frame;
    }
}
