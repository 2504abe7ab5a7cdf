package com.albenex.pss.mediaserver.watermark;

/**
 * Makes the {@link WatermarkTextProcessor} for a watermark context.
 */
public class WatermarkTextProcessorFactory {

    public WatermarkTextProcessor create(WatermarkContext context) {
        return new WatermarkTextProcessor(context);
    }
}
