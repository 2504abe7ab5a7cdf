package com.albenex.pss.mediaserver.watermark;

import java.io.Serializable;
import java.util.UUID;

/**
 * One text watermark burnt into played or exported video: its text (which may hold context
 * placeholders, see {@link WatermarkTextProcessor}), place, colour (RGB), size, opacities (0..1),
 * line spacing multiplier, rotation in degrees and whether it is tiled over the frame.
 */
public class Watermark implements Serializable {

    private static final long serialVersionUID = 1L;

    public UUID id = UUID.randomUUID();
    public WatermarkPosition position;
    public String text;
    public int textColour;
    public WatermarkFontSize fontSize;
    public double fontOpacity;
    public double backgroundOpacity;
    public double lineSpace = 1.0;
    public double rotationAngle;
    public boolean autoTilingEnabled;

    public Watermark() {
    }

    public Watermark(WatermarkPosition position, String text, int textColour, WatermarkFontSize fontSize,
            double fontOpacity, double backgroundOpacity) {
        this.position = position;
        this.text = text;
        this.textColour = textColour;
        this.fontSize = fontSize;
        this.fontOpacity = fontOpacity;
        this.backgroundOpacity = backgroundOpacity;
    }

    @Override
    public String toString() {
        return "Watermark{" + id + ", " + position + ", '" + text + "'}";
    }
}
