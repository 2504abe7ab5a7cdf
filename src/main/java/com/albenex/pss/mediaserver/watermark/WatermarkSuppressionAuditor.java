package com.albenex.pss.mediaserver.watermark;

/**
 * Records that a viewer switched off an optional playback watermark.
 */
public interface WatermarkSuppressionAuditor {

    void auditWatermarkSuppression(WatermarkContext watermarkContext);
}
