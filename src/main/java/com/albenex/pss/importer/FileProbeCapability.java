package com.albenex.pss.importer;

/**
 * What the destination of a probed file can take, and the limits that decide when a file is
 * converted. A null limit means the probe's default.
 */
public class FileProbeCapability {

    /**
     * Videos whose shorter side is larger are transcoded down to it.
     */
    public final Integer videoResolutionLimit;
    /**
     * Bit rate of transcoded video at 1080p, as set in the import profile.
     */
    public final Integer videoTranscodeBitRate;
    /**
     * BMP files up to this size in bytes are kept as images.
     */
    public final Long bmpSizeLimit;
    /**
     * GIF files up to this size in bytes are kept as images.
     */
    public final Long gifSizeLimit;
    /**
     * An MP4 with more mdat boxes than this is re-muxed.
     */
    public final Integer mdatLimit;
    public final boolean supportsGif;
    public final boolean supportsPng;

    /**
     * Default limits; GIF and PNG kept.
     */
    public FileProbeCapability() {
        this(null, null, null, null, null);
    }

    public FileProbeCapability(Integer videoResolutionLimit, Integer videoTranscodeBitRate, Long bmpSizeLimit, Long gifSizeLimit, Integer mdatLimit) {
        this.videoResolutionLimit = videoResolutionLimit;
        this.videoTranscodeBitRate = videoTranscodeBitRate;
        this.bmpSizeLimit = bmpSizeLimit;
        this.gifSizeLimit = gifSizeLimit;
        this.mdatLimit = mdatLimit;
        this.supportsGif = true;
        this.supportsPng = true;
    }
}
