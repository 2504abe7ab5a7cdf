/*
 * Turns a Watermark and the display size into the redaction filter shape used to draw a playback
 * watermark. Font size and then line spacing are scaled to the display through WatermarkHelper,
 * the text is passed through the injected text processor, and the remaining styling fields are
 * copied across. build and buildForExport differ only in the word-wrap flag, and auto-tiling
 * forces wrapping on in both. A fully opaque background on a display shorter than the minimum
 * height is reduced to half opacity.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.manager.export.RedactFilterShapeInfo;

import java.awt.Dimension;

public class WatermarkRedactionBuilderImpl implements WatermarkRedactionBuilder {
    /**
     * Strict lower bound in pixels: a display exactly 100 high keeps an opaque background, while
     * one 99 high does not.
     */
    private static final int OPAQUE_BACKGROUND_MINIMUM_HEIGHT = 100;

    /* For images that are tiny (like user avatars/profile pics etc), we ignore background opacity and
     * set it to half opacity instead.
     */
    private static final double OPAQUE_BACKGROUND_TOO_SMALL_FALLBACK_OPACITY = 0.5;

    private final WatermarkTextProcessor watermarkTextProcessor;

    public WatermarkRedactionBuilderImpl(WatermarkTextProcessor watermarkTextProcessor) {
        this.watermarkTextProcessor = watermarkTextProcessor;
    }

    @Override
    public RedactFilterShapeInfo build(Watermark watermark, Dimension displaySize) {
        return doBuild(watermark, displaySize, true);
    }

    @Override
    public RedactFilterShapeInfo buildForExport(Watermark watermark, Dimension displaySize) {
        return doBuild(watermark, displaySize, false);
    }

    private RedactFilterShapeInfo doBuild(Watermark watermark, Dimension displaySize, boolean wordWrap) {
        double fontSize = WatermarkHelper.calculateActualFontSize(watermark, displaySize);
        // Line spacing is computed after the font size because it takes that scaled size as an
        // input.
        double lineSpace = WatermarkHelper.calculateActualLineSpace(watermark.lineSpace, fontSize, displaySize);

        // for Auto-Tiling, we always word wrap
        boolean safeWordWrap = wordWrap || watermark.autoTilingEnabled;

        return RedactFilterShapeInfo.forPlaybackWatermark(
                    watermark.id.toString(),
                    watermarkTextProcessor.process(watermark.text),
                    watermark.position.redactionFilterTextFlags,
                    watermark.textColour,
                    fontSize,
                    watermark.fontOpacity,
                    sanitiseBackgroundOpacity(watermark.backgroundOpacity, displaySize),
                    lineSpace,
                    watermark.rotationAngle,
                    watermark.autoTilingEnabled,
                    safeWordWrap);
    }

    /**
     * Only a requested opacity of 1 or more on a short display is changed, for example 1.0 at
     * height 80 becomes 0.5, 1.0 at height 100 stays 1.0, and 0.7 at height 80 stays 0.7.
     */
    private static double sanitiseBackgroundOpacity(double backgroundOpacity, Dimension displaySize) {
        if (backgroundOpacity >= 1 && displaySize.height < OPAQUE_BACKGROUND_MINIMUM_HEIGHT) {
            return OPAQUE_BACKGROUND_TOO_SMALL_FALLBACK_OPACITY;
        }
        return backgroundOpacity;
    }

}
