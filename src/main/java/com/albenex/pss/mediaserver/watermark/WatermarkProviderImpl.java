/*
 * Converts a watermark profile configuration into the list of Watermark objects used by the rest
 * of the watermark code, once, in the constructor. Each entry is checked to be text and its
 * position is mapped through a fixed table. Its text lines are joined with newlines. Its style
 * becomes colour, font size and opacity values, with defaults where the style or a field is
 * missing.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig;
import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig.WatermarkConfig;
import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig.WatermarkConfigFontSize;
import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig.WatermarkConfigPosition;
import com.albenex.pss.manager.model.watermarks.WatermarkProfileConfig.WatermarkConfigType;

import java.util.List;
import java.util.Map;

public class WatermarkProviderImpl implements WatermarkProvider {
    private static final WatermarkPosition DEFAULT_POSITION = WatermarkPosition.TOP_RIGHT;
    private static final int DEFAULT_TEXT_COLOUR = 0xFFFF;
    private static final WatermarkFontSize DEFAULT_FONT_SIZE = WatermarkFontSize.MEDIUM;
    private static final int DEFAULT_FONT_OPACITY = 100;
    private static final int DEFAULT_BACKGROUND_OPACITY = 50;

    /**
     * Translates configuration positions to watermark positions one for one: the CENTRE column
     * becomes MIDDLE (e.g. TOP_CENTRE to TOP_MIDDLE), while the CENTRE row keeps its name.
     */
    private static final Map<WatermarkConfigPosition, WatermarkPosition> positions = Map.of(
        WatermarkConfigPosition.TOP_LEFT, WatermarkPosition.TOP_LEFT,
        WatermarkConfigPosition.TOP_CENTRE, WatermarkPosition.TOP_MIDDLE,
        WatermarkConfigPosition.TOP_RIGHT, WatermarkPosition.TOP_RIGHT,
        WatermarkConfigPosition.CENTRE_LEFT, WatermarkPosition.CENTRE_LEFT,
        WatermarkConfigPosition.CENTRE_CENTRE, WatermarkPosition.CENTRE_MIDDLE,
        WatermarkConfigPosition.CENTRE_RIGHT, WatermarkPosition.CENTRE_RIGHT,
        WatermarkConfigPosition.BOTTOM_LEFT, WatermarkPosition.BOTTOM_LEFT,
        WatermarkConfigPosition.BOTTOM_CENTRE, WatermarkPosition.BOTTOM_MIDDLE,
        WatermarkConfigPosition.BOTTOM_RIGHT, WatermarkPosition.BOTTOM_RIGHT
    );

    private final List<Watermark> watermarks;

    public WatermarkProviderImpl(WatermarkProfileConfig profile) {
        // A null watermark list in the profile stays null here, whereas an empty list gives an
        // empty result. Any invalid entry makes the constructor throw.
        this.watermarks = profile.watermarks() != null
            ? profile.watermarks().stream().map(WatermarkProviderImpl::toWatermark).toList()
            : null;
    }

    @Override
    public List<Watermark> getWatermarks() {
        return watermarks;
    }

    private static Watermark toWatermark(WatermarkConfig src) {
        // A missing type is accepted as text; any other non-text type is rejected.
        if (src.type() != null && src.type() != WatermarkConfigType.TEXT) {
            throw new IllegalArgumentException("Unexpected watermark type: " + src.type());
        }
        var position = DEFAULT_POSITION;
        if (src.position() != null) {
            // A position missing from the table throws instead of using the default, which applies
            // only when no position is given.
            position = positions.get(src.position());
            if (position == null) {
                throw new IllegalArgumentException("Unexpected watermark position: " + src.position());
            }
        }
        var text = src.text() != null ? stringify(src.text()) : null;
        int textColour = (src.style() != null && src.style().colour() != null)
            ? Integer.parseInt(src.style().colour().substring(1), 16)
            : DEFAULT_TEXT_COLOUR;
        WatermarkFontSize fontSize = toFontSize(src.style() == null ? null : src.style().fontSize());
        // The default opacities apply only when the whole style is missing; when a style is
        // present, its opacity values are used as given.
        var fontOpacity = toOpacity(src.style() == null ? DEFAULT_FONT_OPACITY : src.style().fontOpacity());
        var backgroundOpacity = toOpacity(src.style() == null ? DEFAULT_BACKGROUND_OPACITY : src.style().backgroundOpacity());

        var watermark = new Watermark(position, text, textColour, fontSize, fontOpacity, backgroundOpacity);
        watermark.rotationAngle = src.getRotationAngle();
        watermark.lineSpace = src.getLineSpace();
        watermark.autoTilingEnabled = src.isAutoTilingEnabled();
        return watermark;
    }

    private static WatermarkFontSize toFontSize(WatermarkConfigFontSize src) {
        if (src == null) {
            return DEFAULT_FONT_SIZE;
        }

        return switch (src) {
            case SMALL -> WatermarkFontSize.SMALL;
            case MEDIUM -> WatermarkFontSize.MEDIUM;
            case LARGE -> WatermarkFontSize.LARGE;
        };
    }

    private static double toOpacity(int src) {
        // Converts a percentage to a fraction, e.g. 50 becomes 0.5.
        return src / 100.0;
    }

    /**
     * Joins the values into one string, one value per line.
     */
    private static String stringify(List<String> values) {
        var sb = new StringBuilder();
        // A separator goes only between values: ["a", "b"] gives "a\nb", and an empty list gives
        // an empty string.
        for (int i = 0; i < values.size(); i++) {
            sb.append(values.get(i));
            if (i < values.size() - 1) {
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
