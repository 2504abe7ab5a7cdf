package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.mediaserver.response.DataWrittenListener;

import java.nio.ByteBuffer;

/**
 * Where a media request's audio frames go to be written: transcoded or passed through. The
 * results go to the request (its {@link CodecPipelineListener}, with isAudio true).
 */
public interface IAudioCodecPipeline {

    void processAudioFrame(double frameDisplayTime, ByteBuffer frame, FilterFrameInfo ffi, DataWrittenListener onWritten);

    /** No more frames; needEncoderMeta: the encoder configuration is wanted even without frames. */
    void inputFinished(boolean needEncoderMeta);

    int getFramesInCodec();

    /** The output's decoder configuration (e.g. an AAC AudioSpecificConfig), null when none. */
    ByteBuffer getEncoderMeta();

    void dispose();
}
