/*
 * An immutable set of a client's transcoding wishes, made either by the public six-argument
 * constructor, which sets no bit rate options and a divisor of 1, or by Builder, which can set all
 * eight values. Both paths end in the private constructor, which turns a null frame packing into
 * NONE and a non-positive divisor into 1, so readers never see either.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.codec.PlaybackSourceBitrateOptions;

/**
 * What the requesting client wants from transcoded media: the quality, the largest frame
 * dimension, whether pixels must be square, its user agent, how frames are packed, whether short
 * groups of pictures are wanted (for quick seeking) and the source bit rate options.
 */
public class ClientCodecParams {

    public final PlayQuality quality;
    public final int maxDimension;
    public final boolean forceSquarePixels;
    public final String agentString;
    public final FramePackingMode framePacking;
    public final boolean shortGop;
    /**
     * Null unless set through Builder, since the public constructor always passes null.
     */
    public final PlaybackSourceBitrateOptions sourceBitrateOptions;
    /**
     * Divisor applied by the client to the quality's bit rate; 1 for none.
     */
    public final double qdiv;

    public ClientCodecParams(PlayQuality quality, int maxDimension, boolean forceSquarePixels, String agentString,
            FramePackingMode framePacking, boolean shortGop) {
        this(quality, maxDimension, forceSquarePixels, agentString, framePacking, shortGop, null, 1.0);
    }

    private ClientCodecParams(PlayQuality quality, int maxDimension, boolean forceSquarePixels, String agentString,
            FramePackingMode framePacking, boolean shortGop, PlaybackSourceBitrateOptions sourceBitrateOptions, double qdiv) {
        this.quality = quality;
        this.maxDimension = maxDimension;
        this.forceSquarePixels = forceSquarePixels;
        this.agentString = agentString;
        // A null frame packing becomes NONE, so setFramePacking(null) on the builder is harmless.
        this.framePacking = framePacking == null ? FramePackingMode.NONE : framePacking;
        this.shortGop = shortGop;
        this.sourceBitrateOptions = sourceBitrateOptions;
        // Any value that is not greater than zero, NaN included (NaN > 0 is false), becomes 1.0;
        // e.g. setQdiv(0) gives 1.0, while setQdiv(2) keeps 2.
        this.qdiv = qdiv > 0 ? qdiv : 1.0;
    }

    /**
     * Builds the parameters step by step; unset values are STANDARD quality, no dimension limit,
     * no frame packing.
     */
    public static class Builder {
        private PlayQuality quality = PlayQuality.STANDARD;
        private int maxDimension = Integer.MAX_VALUE;
        private boolean forceSquarePixels;
        private String agentString;
        private FramePackingMode framePacking = FramePackingMode.NONE;
        private boolean shortGop;
        private PlaybackSourceBitrateOptions sourceBitrateOptions;
        private double qdiv = 1.0;

        /**
         * Unlike frame packing, quality is not normalised: setQuality(null) reaches the object as
         * null.
         */
        public Builder setQuality(PlayQuality quality) {
            this.quality = quality;
            return this;
        }

        public Builder setMaxDimension(int maxDimension) {
            this.maxDimension = maxDimension;
            return this;
        }

        public Builder setForceSquarePixels(boolean forceSquarePixels) {
            this.forceSquarePixels = forceSquarePixels;
            return this;
        }

        public Builder setAgentString(String agentString) {
            this.agentString = agentString;
            return this;
        }

        public Builder setFramePacking(FramePackingMode framePacking) {
            this.framePacking = framePacking;
            return this;
        }

        public Builder setShortGop(boolean shortGop) {
            this.shortGop = shortGop;
            return this;
        }

        public Builder setSourceBitrateOptions(PlaybackSourceBitrateOptions sourceBitrateOptions) {
            this.sourceBitrateOptions = sourceBitrateOptions;
            return this;
        }

        public Builder setQdiv(double qdiv) {
            this.qdiv = qdiv;
            return this;
        }

        /**
         * Each call makes a new object from the current settings, so the builder can be reused and
         * later setter calls leave earlier objects unchanged.
         */
        public ClientCodecParams build() {
            return new ClientCodecParams(quality, maxDimension, forceSquarePixels, agentString, framePacking, shortGop, sourceBitrateOptions, qdiv);
        }
    }

    @Override
    public String toString() {
        // The agent string, bit rate options and divisor are left out, and the square-pixel and
        // short-GOP flags appear only when set.
        return "ClientCodecParams{" + quality + ", max=" + maxDimension + (forceSquarePixels ? ", square" : "") + ", " + framePacking
            + (shortGop ? ", shortGop" : "") + "}";
    }
}
