package com.albenex.pss.mediaserver.watermark;

import java.util.List;

/**
 * Supplies the watermarks of one watermark configuration.
 */
public interface WatermarkProvider {

    /**
     * @return the watermarks, or null when the configuration has no watermark list
     */
    List<Watermark> getWatermarks();
}
