/*
 * Forwards each video frame to the listener unchanged, reporting the encoder ready at
 * construction, so no codec ever holds a frame. Its sync flag comes from bit 0x20 of syncFlags,
 * and it is displayed unless a FilterFrameInfo lacks FLAG_OUTPUT. Once finished or disposed,
 * frames are dropped.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.mediaserver.response.DataWrittenListener;

import java.nio.ByteBuffer;

/**
 * Passes a media request's video frames to its response unchanged (no decode, no filters): the
 * source codec configuration is the encoder configuration.
 */
public class MediaRequestPassthroughVideoCodecPipeline implements IVideoCodecPipeline {

    private final CodecPipelineListener request;
    private final byte[] codecData;
    /**
     * Sequence number for frames without a FilterFrameInfo; it counts every forwarded frame.
     */
    private int seq;
    private boolean finished;

    public MediaRequestPassthroughVideoCodecPipeline(CodecPipelineListener request, byte[] codecData) {
        this.request = request;
        this.codecData = codecData;
        request.encoderReady(false);
    }

    @Override
    public void processVideoFrame(double frameDisplayTime, ByteBuffer frame, int syncFlags, FilterFrameInfo ffi,
            DataWrittenListener onWritten) {
        if (finished) {
            return;
        }
        boolean display = ffi == null || (ffi.flags & FilterFrameInfo.FLAG_OUTPUT) != 0;
        request.beforeWriteProcessedFrame(false, null);
        request.handleProcessedFrame(frame, FrameFlags.forVideoPassthrough((syncFlags & 0x20) != 0, display),
                frameDisplayTime, ffi != null ? ffi.frameDisplaySeq : seq, onWritten);
        seq++;
    }

    @Override
    public void inputFinished(boolean needEncoderMeta) {
        // Completion is reported at most once, and never after dispose.
        if (!finished) {
            finished = true;
            request.handleLastDecodeFrameComplete(false);
        }
    }

    @Override
    public int getFramesInCodec() {
        // Frames are forwarded at once, so none are pending.
        return 0;
    }

    @Override
    public ByteBuffer getEncoderMeta() {
        // A fresh read-only view per call: callers cannot change the stored bytes, and each gets
        // its own position.
        return codecData == null ? null : ByteBuffer.wrap(codecData).asReadOnlyBuffer();
    }

    @Override
    public void dispose() {
        finished = true;
    }
}
