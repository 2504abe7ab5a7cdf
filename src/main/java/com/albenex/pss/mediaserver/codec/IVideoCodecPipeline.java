package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.mediaserver.response.DataWrittenListener;

import java.nio.ByteBuffer;

/**
 * Where a media request's video frames go to be written: transcoded, or passed through as they
 * are. The results go to the request (its {@link CodecPipelineListener}).
 */
public interface IVideoCodecPipeline {

    /**
     * @param syncFlags - 0x20 when decoding can start at the frame
     * @param onWritten - called once the frame's output has been written (may be null)
     */
    void processVideoFrame(double frameDisplayTime, ByteBuffer frame, int syncFlags, FilterFrameInfo ffi,
            DataWrittenListener onWritten);

    /**
     * No more frames.
     * @param needEncoderMeta - the encoder configuration is wanted even when no frame was given
     */
    void inputFinished(boolean needEncoderMeta);

    /** Frames given and not yet output. */
    int getFramesInCodec();

    /** The output's decoder configuration (e.g. avcC), null when none. */
    ByteBuffer getEncoderMeta();

    /** The response found its output corrupt: the pipeline should start again from a sync point. */
    default void outputCorrupted() {
    }

    void dispose();
}
