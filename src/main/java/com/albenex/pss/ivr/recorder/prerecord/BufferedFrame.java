package com.albenex.pss.ivr.recorder.prerecord;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

/**
 * Wraps a buffered audio or video frame. The frameMeta value is the meta data for the audio or video packet. It'll be
 * null for audio or video pause.
 */
class BufferedFrame {

    final BufferedFrameGroup frameGroup;
    final RtspFrameMeta frameMeta;
    final ByteBuf frame;
    final long frameTime;

    BufferedFrame(BufferedFrameGroup frameGroup, RtspFrameMeta frameMeta, ByteBuf frame, long frameTime) {
        this.frameGroup = frameGroup;
        this.frameMeta = frameMeta;
        this.frame = frame;
        this.frameTime = frameTime;
    }

    /**
     * Releases only the metadata. The frame buffer is not released here.
     */
    void release() {
        if (frameMeta != null)
            frameMeta.release();
    }
}
