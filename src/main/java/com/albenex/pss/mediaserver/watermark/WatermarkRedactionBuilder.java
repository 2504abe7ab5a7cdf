/*
 * Turns a watermark into a redaction shape sized to given bounds, with a separate variant for
 * export.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.manager.export.RedactFilterShapeInfo;

import java.awt.Dimension;

public interface WatermarkRedactionBuilder {

    RedactFilterShapeInfo build(Watermark watermark, Dimension bounds);

    RedactFilterShapeInfo buildForExport(Watermark watermark, Dimension bounds);
}
