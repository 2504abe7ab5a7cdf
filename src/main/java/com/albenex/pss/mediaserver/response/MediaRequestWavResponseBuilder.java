/*
 * Turns the audio frames of a media request into a WAV response: setAudioOutputParams sets the
 * format, the 44-byte WAV header is written once, just before the first audio frame or at the
 * tail, and each audio frame's bytes are then copied to the raw output unchanged.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Streams PCM audio as a WAV file. The length is not known in advance, so the RIFF and data chunk
 * sizes are written as 0xFFFFFFFF (as streamed WAV is); silent audio is made when the source has
 * none.
 */
public class MediaRequestWavResponseBuilder extends MediaRequestBaseResponseBuilder {

    private static final int DEFAULT_SAMPLE_RATE = 8000;

    private final Codec codec;
    /**
     * These defaults stay in force when setAudioOutputParams is not called or gets non-positive
     * values.
     */
    private int sampleRate = DEFAULT_SAMPLE_RATE;
    private int channels = 1;
    private int bitsPerSample = 16;
    /**
     * Set by the first writeWavHeader call, so the header goes out once whether the first audio
     * frame or the tail comes first.
     */
    private boolean headerWritten;

    public MediaRequestWavResponseBuilder(Codec codec) {
        this.codec = codec;
    }

    @Override
    public Codec getAudioCodec() {
        return codec;
    }

    @Override
    public boolean createSilentAudioIfNoAudio() {
        return true;
    }

    @Override
    public void setAudioOutputParams(AudioOutputCodecValues audioCodecValues, AudioTranscodeTimingAdjustment audioTiming,
            boolean passthrough, String meta) {
        if (audioCodecValues != null) {
            // A value of zero or less keeps the current one: a sampleRate of 0 leaves 8000.
            sampleRate = audioCodecValues.sampleRate > 0 ? audioCodecValues.sampleRate : sampleRate;
            channels = audioCodecValues.outputChannels > 0 ? audioCodecValues.outputChannels : channels;
            bitsPerSample = audioCodecValues.bitsPerSample > 0 ? audioCodecValues.bitsPerSample : bitsPerSample;
        }
    }

    @Override
    protected void writeHttpHeader() {
        raw.setHeader(200, "audio/wav", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
    }

    private void writeWavHeader() {
        if (headerWritten) {
            return;
        }
        headerWritten = true;
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes per sample frame across all channels: mono at 16 bits gives 2, so the byte rate at
        // 8000 Hz is 16000.
        int blockAlign = channels * bitsPerSample / 8;
        h.put(new byte[] {'R', 'I', 'F', 'F'}).putInt(0xffffffff).put(new byte[] {'W', 'A', 'V', 'E'});
        // fmt chunk of length 16 with format tag 1, which is integer PCM in the WAV format.
        h.put(new byte[] {'f', 'm', 't', ' '}).putInt(16).putShort((short) 1).putShort((short) channels)
                .putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) bitsPerSample);
        h.put(new byte[] {'d', 'a', 't', 'a'}).putInt(0xffffffff);
        // Flips to position 0 and limit 44 so writeBuffer sends exactly the header.
        h.flip();
        raw.writeBuffer(h);
    }

    @Override
    protected void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer frameData, MetadataOverlay metadataOverlay)
            throws IOException {
        // Video and subtitle frames are dropped, since WAV carries only audio.
        if (isAudio) {
            writeWavHeader();
            raw.writeBuffer(frameData);
        }
    }

    @Override
    protected void writeContentTail(boolean contentEmpty, double lastFrameTimeIncluded, boolean bof, boolean eof) {
        // A response that got no audio frames still gets a header and so is a well-formed, empty
        // WAV.
        writeWavHeader();
    }
}
