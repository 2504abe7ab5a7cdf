package com.albenex.pss.mediaserver.codec;

import com.albenex.pss.mediaserver.response.DataWrittenListener;

import java.nio.ByteBuffer;

/**
 * Receives what a codec pipeline produces: encoded frames, the end of decoding, encoder
 * readiness and errors. {@code isAudio} tells which pipeline of a request is calling.
 */
public interface CodecPipelineListener {

    /**
     * The pipeline failed; the code is the HTTP status to answer with.
     */
    void setError(int httpErrorCode, String error);

    /**
     * Called before a processed frame is written, with a listener to call once earlier data has
     * been written.
     */
    void beforeWriteProcessedFrame(boolean isAudio, DataWrittenListener beforeDataWritten);

    /**
     * An encoded frame, with its flags, the timestamp of the source frame it came from and its
     * sequence number; onDataWritten (if not null) must be called once the frame has been
     * written.
     */
    void handleProcessedFrame(ByteBuffer processedFrame, FrameFlags flags, double srcTimestamp, int frameSeqNo,
            DataWrittenListener onDataWritten);

    /**
     * The last frame given to the decoder has been fully processed.
     */
    void handleLastDecodeFrameComplete(boolean isAudio);

    /**
     * The encoder is set up and its metadata is known.
     */
    void encoderReady(boolean isAudio);
}
