package com.albenex.pss.mediaserver.watermark;

/**
 * Size of watermark text, as a font height relative to the frame height.
 */
public enum WatermarkFontSize {
    // MEDIUM is the 0.033 that WatermarkHelper uses when no size is given; the others are plain
    // steps either side of it.
    SMALL(0.025),
    MEDIUM(0.033),
    LARGE(0.045);

    private final double value;

    WatermarkFontSize(double value) {
        this.value = value;
    }

    /**
     * @return the font height relative to the frame height (0..1)
     */
    public double getValue() {
        return value;
    }
}
