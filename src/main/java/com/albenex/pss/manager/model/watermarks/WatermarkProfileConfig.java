package com.albenex.pss.manager.model.watermarks;

import java.util.List;

/**
 * The watermarks of a profile, as the JSON the web client edits and WatermarkSettings stores: a list of
 * watermarks, each with a type, a style, a position on the frame and its lines of text (which may hold
 * {placeholders}). Missing optional values read as the defaults.
 */
public record WatermarkProfileConfig(List<WatermarkConfig> watermarks) {

    public enum WatermarkConfigType {
        TEXT
    }

    public enum WatermarkConfigFontSize {
        SMALL,
        MEDIUM,
        LARGE
    }

    public enum WatermarkConfigPosition {
        TOP_LEFT,
        TOP_CENTRE,
        TOP_RIGHT,
        CENTRE_LEFT,
        CENTRE_CENTRE,
        CENTRE_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_CENTRE,
        BOTTOM_RIGHT
    }

    /**
     * @param colour            "#rrggbb"
     * @param fontOpacity       percent
     * @param backgroundOpacity percent
     */
    public record WatermarkConfigStyle(WatermarkConfigFontSize fontSize, String colour, int fontOpacity,
            int backgroundOpacity) {

        public static WatermarkConfigStyle ofDefault() {
            return new WatermarkConfigStyle(WatermarkConfigFontSize.MEDIUM, "#00FFFF", 100, 50);
        }
    }

    /**
     * @param rotationAngle      degrees; null reads as 0
     * @param lineSpace          line spacing factor; null reads as 1
     * @param autoTilingEnabled  repeat the watermark over the frame; null reads as false
     */
    public record WatermarkConfig(WatermarkConfigType type, WatermarkConfigStyle style, WatermarkConfigPosition position,
            List<String> text, Double rotationAngle, Double lineSpace, Boolean autoTilingEnabled) {

        public WatermarkConfig(WatermarkConfigType type, WatermarkConfigStyle style, WatermarkConfigPosition position,
                List<String> text) {
            this(type, style, position, text, null, null, null);
        }

        public double getRotationAngle() {
            return rotationAngle == null ? 0 : rotationAngle;
        }

        public double getLineSpace() {
            return lineSpace == null ? 1.0 : lineSpace;
        }

        public boolean isAutoTilingEnabled() {
            return autoTilingEnabled != null && autoTilingEnabled;
        }
    }
}
