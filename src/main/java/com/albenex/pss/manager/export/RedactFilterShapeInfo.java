package com.albenex.pss.manager.export;

/**
 * How the redaction filter draws a shape, under the name the playback and watermark code uses
 * for {@link AnnotationConfigIterator.AnnotationFilterShapeInfo}.
 */
public class RedactFilterShapeInfo extends AnnotationConfigIterator.AnnotationFilterShapeInfo {

    /**
     * A playback watermark: text fixed to the display; colour is ARGB.
     */
    public static RedactFilterShapeInfo forPlaybackWatermark(String id, String text, int textFlags, int colour,
            double fontSize, double fontOpacity, double backgroundOpacity, double lineSpace, double rotationAngle,
            boolean autoTiling, boolean wordWrap) {
        RedactFilterShapeInfo info = new RedactFilterShapeInfo();
        info.effect = AnnotationConfig.RedactionEffect.CLEAR;
        info.ignoreZoom = true;
        info.text = text;
        info.id = id;
        info.textFlags = textFlags;
        // the colour as ARGB hex
        info.colour = String.format("%08x", colour);
        info.fontSize = fontSize;
        info.fontOpacity = fontOpacity;
        info.backgroundOpacity = backgroundOpacity;
        info.lineSpace = lineSpace;
        info.rotationAngle = rotationAngle;
        info.autoTiling = autoTiling;
        info.wordWrap = wordWrap;
        return info;
    }
}
