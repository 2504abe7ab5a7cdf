/*
 * Hands each audio frame straight to the request as a sync-point audio frame, with a running
 * sequence number and the caller's own write listener; nothing is decoded or encoded, so
 * encoderReady is signalled at construction and no frames are held. The encoder metadata is the
 * source's codec data, and completion is reported once, from inputFinished.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.mediaserver.response.MediaRequestResponseBuilder;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import java.nio.ByteBuffer;

/**
 * Passes a media request's audio frames to its response unchanged. Frames before the request
 * start or from its end on are still handed on (the request counts them) but, with timestamp
 * conditioning asked for, their timestamps are the source's clamped into the requested range.
 */
public class MediaRequestPassthroughAudioCodecPipeline implements IAudioCodecPipeline {

    private final CodecPipelineListener request;
    private final AudioStreamMetadata metadata;
    private final double start;
    private final double duration;
    private final MediaRequestResponseBuilder.TimestampMode timestampMode;
    private final boolean conditionTimestamps;
    private int seq;
    private boolean finished;

    public MediaRequestPassthroughAudioCodecPipeline(CodecPipelineListener request, AudioStreamMetadata metadata, double start,
            double duration, MediaRequestResponseBuilder.TimestampMode timestampMode, boolean conditionTimestamps) {
        this.request = request;
        this.metadata = metadata;
        this.start = start;
        this.duration = duration;
        this.timestampMode = timestampMode;
        this.conditionTimestamps = conditionTimestamps;
        request.encoderReady(true);
    }

    @Override
    public void processAudioFrame(double frameDisplayTime, ByteBuffer frame, FilterFrameInfo ffi, DataWrittenListener onWritten) {
        if (finished) {
            return;
        }
        double t = frameDisplayTime;
        if (conditionTimestamps) {
            // Example with start 10 and duration 5: a frame at 16.2 s gets 15, one at 9.5 s gets
            // 10, and one at 12 s keeps 12.
            t = Math.max(start, Math.min(start + duration, t));
        }
        request.beforeWriteProcessedFrame(true, null);
        request.handleProcessedFrame(frame, FrameFlags.AUDIO, t, seq++, onWritten);
    }

    @Override
    public void inputFinished(boolean needEncoderMeta) {
        if (!finished) {
            finished = true;
            request.handleLastDecodeFrameComplete(true);
        }
    }

    @Override
    public int getFramesInCodec() {
        // Frames are handed on as they arrive, so none wait here.
        return 0;
    }

    @Override
    public ByteBuffer getEncoderMeta() {
        return metadata.codecData == null ? null : ByteBuffer.wrap(metadata.codecData).asReadOnlyBuffer();
    }

    @Override
    public void dispose() {
        // Setting finished drops later frames and also stops a later inputFinished from reporting
        // completion.
        finished = true;
    }
}
