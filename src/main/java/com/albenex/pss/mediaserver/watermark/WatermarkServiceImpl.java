/*
 * Produces watermark previews by taking the preview picture's JPEG bytes from the image provider
 * and handing them to the renderer, together with the watermarks, size limit and quality. The
 * renderer's result is returned unchanged.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.mediaserver.PlayQuality;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * Draws watermarks over the preview picture through a {@link WatermarkPreviewRenderer}.
 */
public class WatermarkServiceImpl implements WatermarkService {

    private final WatermarkPreviewImageProviderImpl imageProvider;
    private final WatermarkPreviewRenderer renderer;

    public WatermarkServiceImpl(WatermarkPreviewImageProviderImpl imageProvider, WatermarkPreviewRenderer renderer) {
        this.imageProvider = imageProvider;
        this.renderer = renderer;
    }

    @Override
    public byte[] getPreviewImage(List<Watermark> watermarks, int maxDimension, PlayQuality quality)
            throws InterruptedException, WatermarkException, TimeoutException, IOException {
        // A null list becomes an empty one, so the renderer always receives a list and then
        // renders the plain picture.
        List<Watermark> toDraw = watermarks != null ? watermarks : List.of();
        return renderer.render(toDraw, imageProvider.getPreviewImage(), maxDimension, quality);
    }
}
