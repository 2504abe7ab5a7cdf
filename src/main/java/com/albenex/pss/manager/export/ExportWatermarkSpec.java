package com.albenex.pss.manager.export;

import com.albenex.pss.mediaserver.watermark.Watermark;
import com.albenex.pss.mediaserver.watermark.WatermarkRedactionBuilder;

import java.util.List;

/**
 * The watermarks an export draws over its video and how they become redaction filter shapes.
 */
public record ExportWatermarkSpec(List<Watermark> watermarks, WatermarkRedactionBuilder redactionBuilder) {

    public ExportWatermarkSpec {
        watermarks = watermarks == null ? List.of() : watermarks;
    }

    public boolean hasWatermarks() {
        return !watermarks.isEmpty() && redactionBuilder != null;
    }
}
