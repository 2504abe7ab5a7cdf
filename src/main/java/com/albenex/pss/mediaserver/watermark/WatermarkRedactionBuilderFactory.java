package com.albenex.pss.mediaserver.watermark;

/**
 * Makes the {@link WatermarkRedactionBuilder} that draws watermarks with their text filled in
 * from a watermark context.
 */
public class WatermarkRedactionBuilderFactory {

    public WatermarkRedactionBuilder create(WatermarkContext context) {
        return new WatermarkRedactionBuilderImpl(new WatermarkTextProcessorFactory().create(context));
    }
}
