package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.mediaserver.PlayQuality;

import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Renders watermarks over a JPEG image, as a preview of how they will look on video.
 */
public interface WatermarkPreviewRenderer {

    /**
     * @return a JPEG of {@code image} with the watermarks drawn on, no larger than maxDimension
     */
    byte[] render(List<Watermark> watermarks, byte[] image, int maxDimension, PlayQuality quality)
            throws InterruptedException, WatermarkException, TimeoutException;
}
