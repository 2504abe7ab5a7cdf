package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.response.MediaRequestResponseBuilder;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

/**
 * When audio is transcoded, the leading
 * encoder delay frames produced by the encoder are discarded. This introduces a mismatch
 * between the nominal start time requested and the actual audio content available.
 * <p>
 * This class computes the adjusted audio read start and duration so that:
 * <ul>
 *   <li>the read start is offset by the decoder delay minus the encoder delay</li>
 *   <li>encoded frame alignment is preserved (or corrected when needed)</li>
 * </ul>
 * If an adjusted start time would require decoding before sample 0, the start is moved
 * to the beginning and the read duration is truncated accordingly.
 */
public class AudioTranscodeTimingAdjustment {
    public final double audioReadStart;
    public final double audioReadDuration;
    public final double audioReadEncodeStart; // This is the original audio encode time, but adjusted for amount discarded after decoding.
    public final int discardEncodedFrameCount;
    public final long outputFrameCount;

    /**
     * Times are in seconds; sample counts convert using each side's own sample rate.
     */
    public static AudioTranscodeTimingAdjustment compute(AudioStreamMetadata inputMeta, AudioOutputCodecValues outputMeta, double startTime, double duration, MediaRequestResponseBuilder.AudioResponseAlignMode startAlign, MediaRequestResponseBuilder.AudioResponseAlignMode endAlign) {
        // outputTime + extraOutputDelay == inputTime + inputDelay
        // outputTime == inputTime + inputDelay - extraOutputDelay
        // so the offset to apply to the input time to get the corresponding encoded output time...
        double offset = (double)getDecoderDelaySamples(inputMeta.codec) / (double)inputMeta.sampleRate
                - (double)getEncoderDelaySamples(outputMeta.outputCodec) / (double)outputMeta.sampleRate;

        double preprocessTime;
        switch (startAlign) {
            case SEAMLESS:
                // Request a little earlier for the seamless overlap
                preprocessTime = Math.max(
                        (double)getSeamlessOverlapSampleCount(inputMeta.codec) / (double)inputMeta.sampleRate,
                        (double)getSeamlessOverlapSampleCount(outputMeta.outputCodec) / (double)outputMeta.sampleRate);
                break;
            default:
                preprocessTime = 0.0;
                break;
        }
        double postprocessTime;
        switch (endAlign) {
            case SEAMLESS:
                // Request a little later for the seamless overlap
                postprocessTime = Math.max(
                        (double)getSeamlessOverlapSampleCount(inputMeta.codec) / (double)inputMeta.sampleRate,
                        (double)getSeamlessOverlapSampleCount(outputMeta.outputCodec) / (double)outputMeta.sampleRate);
                break;
            case EXTRA_FRAMES:
                postprocessTime = 0.0;
                // Request the extra time to be read that will be discarded after decode
                // This is rounded up to whole output frames after we know the rest of the duration
                duration += (double)getEncoderExtraSampleCount(outputMeta.outputCodec) / (double)outputMeta.sampleRate;
                break;
            default:
                postprocessTime = 0.0;
                break;
        }

        // Samples to drop after encoding: the encoder delay plus the seamless pre-roll converted
        // to output samples.
        int discardEncodedSamples = getEncoderDelaySamples(outputMeta.outputCodec) + (int)(preprocessTime * outputMeta.sampleRate);

        double readStartTime = startTime + offset - preprocessTime;
        double readDuration = duration + preprocessTime + postprocessTime;

        // Keep the read start time non-negative.
        if (readStartTime < 0) {
            // Time that would fall before zero is removed from both the discard count and the read
            // duration, which can make the discard negative.
            double entiretyToDecode = -readStartTime;
            discardEncodedSamples -= (int)(entiretyToDecode * outputMeta.sampleRate);
            readDuration -= entiretyToDecode;
            readStartTime = 0.0;
        }

        // Whole frames are dropped by count; the remainder shifts the encode start instead.
        // Example: 3072 samples at 1024 per frame give 3 frames, remainder 0.
        int discardEncodedFrameCount = discardEncodedSamples / outputMeta.samplesPerFrame;
        int partialDiscardCount = discardEncodedSamples % outputMeta.samplesPerFrame;
        double audioReadEncodeStart = readStartTime;
        if (partialDiscardCount > 0) {
            audioReadEncodeStart  += (double)partialDiscardCount / (double)outputMeta.sampleRate;
        }

        // Subtracting 0.1 keeps a count a hair over a whole frame from rounding up an extra frame;
        // with one sample per frame (PCM) the count is the number of samples.
        long outputFrameCount = (long)Math.ceil(duration * (double)outputMeta.sampleRate / (double)Math.max(1, outputMeta.samplesPerFrame) - 0.1);

        return new AudioTranscodeTimingAdjustment(readStartTime, readDuration, discardEncodedFrameCount, audioReadEncodeStart, outputFrameCount);
    }

    public static AudioTranscodeTimingAdjustment forPassthrough(double start, double duration) {
        // Passthrough drops nothing and uses -1 as the output frame count.
        return new AudioTranscodeTimingAdjustment(start, duration, 0, start, -1);
    }



    // Known encoder/decoder delay/priming values (samples), keyed by codec db value.
    // These are used to align adjusted audio read start times when starting
    // fragmented audio streams from keyframes.
    private static int getDecoderDelaySamples(Codec inputCodec) {
        switch (inputCodec.dbValue()) {
            case 1:
                return 2112;

            case 13:
                return 241;

            default:
                return 0;
        }
    }
    private static int getEncoderDelaySamples(Codec outputCodec) {
        switch (outputCodec.dbValue()) {
            case 1:
                return 2048;

            case 256:
                return 0;

            default:
                return 0;
        }
    }
    private static int getEncoderExtraSampleCount(Codec outputCodec) {
        switch (outputCodec.dbValue()) {
            case 1:
                return 5120;

            case 256:
                return 5760;

            default:
                return 0;
        }
    }
    private static int getSeamlessOverlapSampleCount(Codec codec) {
        switch (codec.dbValue()) {
            case 1:
                return 1024;

            case 13:
            case 256:
                return 1152;

            case 258:
            case 261:
                return 0;

            default:
                return 0;
        }
    }

    private AudioTranscodeTimingAdjustment(double audioReadStart, double audioReadDuration, int discardEncodedFrameCount, double audioReadEncodeStart, long outputFrameCount) {
        this.audioReadStart = audioReadStart;
        this.audioReadDuration = audioReadDuration;
        this.audioReadEncodeStart = audioReadEncodeStart;
        this.discardEncodedFrameCount = discardEncodedFrameCount;
        this.outputFrameCount = outputFrameCount;
    }
}
