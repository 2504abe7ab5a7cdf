package com.albenex.pss.mediaserver.watermark;

import java.awt.Dimension;
import java.awt.geom.Point2D;

public class WatermarkHelper {
    private static final double MIN_WATERMARK_SIZE = 9.0;
    private static final double FONT_ADJUST_PORTRAIT = 0.61;

    private WatermarkHelper() {}

    /**
     * @return the font height relative to the {@code bounds} (a percentage in the range (0..1)).
     */
    public static double calculateActualFontSize(Watermark watermark, Dimension bounds) {

        // This just returns the default font size
        if (watermark.fontSize == null || bounds == null) {
            // Default relative height when no font size or bounds are given.
            return 0.033;
        }

        var fontSize = watermark.fontSize.getValue();

        // Portrait frames shrink the font so text fits the narrower width.
        if (bounds.width < bounds.height) {
            // portrait
            fontSize *= FONT_ADJUST_PORTRAIT;
        }

        // If this brings us below the minimum size, adjust
        if (bounds.height > MIN_WATERMARK_SIZE) {
            fontSize = Math.max(fontSize, MIN_WATERMARK_SIZE / bounds.height);
        }

        return fontSize;
    }

    public static double calculateActualLineSpace(double multiplier, double fontSize, Dimension bounds) {
        if (bounds == null) {
            return 0.0;
        }
        // Converts the relative font size to pixels, e.g. 720 * 0.033 * 1.5 ≈ 35.6.
        return bounds.height * fontSize * multiplier;
    }

    public static Point2D.Double[] getDefaultWatermarkFramePoints() {
        return new Point2D.Double[]{
            new Point2D.Double(0.01, 0.01),
            new Point2D.Double(0.99, 0.98)
        };
    }
}
