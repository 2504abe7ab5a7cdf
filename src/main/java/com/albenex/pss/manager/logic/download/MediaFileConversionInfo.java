/*
 * Describes what should happen to a downloaded media file's video and audio streams, along with
 * target parameters. From that it derives whether any conversion is needed and how large the
 * output may be. Each stream's disposition starts as UNKNOWN, which on its own never triggers
 * conversion.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;

import java.awt.Dimension;

public class MediaFileConversionInfo {

    public static enum StreamDisposition {
        TRANSCODE,
        COPY,
        DISCARD,        // We do not want to include the stream in the output
        NONE,
        UNKNOWN;

        /**
         * DISCARD counts as a conversion because dropping a stream means rewriting the file. COPY,
         * NONE and UNKNOWN do not.
         */
        boolean requiresConversion() {
            return this == TRANSCODE || this == DISCARD;
        }

        /**
         * Only transcoded or copied streams appear in the output. DISCARD, NONE and UNKNOWN
         * contribute nothing.
         */
        public boolean shouldOutput() {
            return this == TRANSCODE || this == COPY;
        }
    }

    public StreamDisposition video = StreamDisposition.UNKNOWN;
    public Dimension newVideoResolution;
    public Integer newVideoBitRate;
    public Codec originalVideoCodec;
    public Dimension originalVideoSize;
    public VideoDar originalDar;

    public StreamDisposition audio = StreamDisposition.UNKNOWN;
    public Integer newAudioChannelCount;

    /**
     * Which audio stream to use.
     */
    public Integer audioStreamIndex;

    public boolean conversionFailed;
    /*
     * Null if we don't know the original codec.
     */
    public Codec originalAudioCodec;

    /**
     * If true, the file must be converted after downloading, even if only its container changes.
     */
    public boolean mustRecontain;

    /**
     * True if this file is a HEIC still image.
     */
    public boolean heicStillImage;

    public String newFileExtension;

    public Long estimatedSize;

    public boolean isConversionRequired() {
        return mustRecontain || video.requiresConversion() || audio.requiresConversion();
    }

    /**
     * With no conversion the input size is returned unchanged, and a preset estimatedSize takes
     * priority. Otherwise the margin is 10% plus 20000 bytes, truncated. For example, 1,000,000
     * becomes 1,120,000.
     */
    public long estimateOutputSize(long files5gpSize) {
        if (!isConversionRequired()) {
            return files5gpSize;
        }
        if (estimatedSize != null) {
            return estimatedSize;
        } else {
            // unknown output, just do something generous
            return (long)((files5gpSize * 1.1) + 20000);
        }
    }
}
