package com.albenex.pss.mediaserver.watermark;

/**
 * Where a watermark's text block is placed in the frame, with the text alignment flags handed to
 * the redaction filter for that place.
 */
public enum WatermarkPosition {
    TOP_LEFT(WatermarkPosition.ALIGN_LEFT | WatermarkPosition.ALIGN_TOP),
    TOP_MIDDLE(WatermarkPosition.ALIGN_CENTRE | WatermarkPosition.ALIGN_TOP),
    TOP_RIGHT(WatermarkPosition.ALIGN_RIGHT | WatermarkPosition.ALIGN_TOP),
    CENTRE_LEFT(WatermarkPosition.ALIGN_LEFT | WatermarkPosition.ALIGN_MIDDLE),
    CENTRE_MIDDLE(WatermarkPosition.ALIGN_CENTRE | WatermarkPosition.ALIGN_MIDDLE),
    CENTRE_RIGHT(WatermarkPosition.ALIGN_RIGHT | WatermarkPosition.ALIGN_MIDDLE),
    BOTTOM_LEFT(WatermarkPosition.ALIGN_LEFT | WatermarkPosition.ALIGN_BOTTOM),
    BOTTOM_MIDDLE(WatermarkPosition.ALIGN_CENTRE | WatermarkPosition.ALIGN_BOTTOM),
    BOTTOM_RIGHT(WatermarkPosition.ALIGN_RIGHT | WatermarkPosition.ALIGN_BOTTOM);

    // One bit per horizontal and per vertical alignment.
    public static final int ALIGN_LEFT = 0x01;
    public static final int ALIGN_CENTRE = 0x02;
    public static final int ALIGN_RIGHT = 0x04;
    public static final int ALIGN_TOP = 0x10;
    public static final int ALIGN_MIDDLE = 0x20;
    public static final int ALIGN_BOTTOM = 0x40;

    public final int redactionFilterTextFlags;

    WatermarkPosition(int redactionFilterTextFlags) {
        this.redactionFilterTextFlags = redactionFilterTextFlags;
    }
}
