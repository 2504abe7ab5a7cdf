package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.mediaserver.PlayQuality;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Makes watermark preview images for the watermark settings page.
 */
public interface WatermarkService {

    /**
     * @return a JPEG of the preview picture with the watermarks drawn on
     */
    byte[] getPreviewImage(List<Watermark> watermarks, int maxDimension, PlayQuality quality)
            throws InterruptedException, WatermarkException, TimeoutException, IOException;
}
