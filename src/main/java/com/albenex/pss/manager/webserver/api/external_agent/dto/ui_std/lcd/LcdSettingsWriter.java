/*
 * Builds the LCD settings that carry an image of the operator's name. write returns null unless
 * the flag is set, an operator is assigned and the device reports standard-scheme LCD operator-ID
 * capabilities. Otherwise it takes the first supported "WxH" string that parses within bounds and
 * renders the operator name at that size with a renderer from the provider. It wraps the result in
 * a sprite sheet whose meta size and single frame both cover the whole image. If no dimension
 * qualifies, it logs a warning and returns null.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceOperatorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class LcdSettingsWriter {
  private static final Log LOG = Log.makeLog();
  /**
   * This caps each side, so the renderer's width*height byte buffer never exceeds 1024*1024 bytes.
   */
  private static final int MAX_DIMENSION = 1024;

  private final LcdBitmapRendererProvider bitmapRendererProvider;
  private final DeviceOperatorAdto operatorAssignment;
  private final PssUiCapabilities uiCapabilities;
  private final boolean showOperatorIdOnLcd;

  record Dimension(int width, int height) {
  }

  public LcdSettingsWriter(LcdBitmapRendererProvider bitmapRendererProvider,
      DeviceOperatorAdto operatorAssignment, PssUiCapabilities uiCapabilities,
      boolean showOperatorIdOnLcd) {
    this.bitmapRendererProvider = bitmapRendererProvider;
    this.operatorAssignment = operatorAssignment;
    this.uiCapabilities = uiCapabilities;
    this.showOperatorIdOnLcd = showOperatorIdOnLcd;
  }

  public LcdSettings write() {
    if (!showOperatorIdOnLcd) {
      return null;
    }

    if (operatorAssignment == null) {
      return null;
    }

    if (uiCapabilities == null || uiCapabilities.stdSchemeCaps == null) {
      return null;
    }

    // Stays null when lcdOperatorId is absent or no dimension qualifies, so callers get null in
    // every case that yields no sprite sheet.
    LcdSettings ret = null;

    final PssUiCapabilities.StdSchemeCaps stdCaps = uiCapabilities.stdSchemeCaps;
    if (stdCaps.lcdOperatorId != null) {
      // The device's list order decides the size: for ["bad", "0x10", "128x32", "64x16"] the first
      // two are rejected and 128x32 is used.
      var compatibleDimension = selectCompatibleDimension(stdCaps.lcdOperatorId.supportedDimensions);
      if (compatibleDimension != null) {
        ret = new LcdSettings();
        ret.additionalSpritesheets = new ArrayList<>();
        ret.additionalSpritesheets.add(createOperatorIdSpriteSheet(compatibleDimension));
      } else {
        LOG.warn("Device reported LCD capabilities but no compatible dimensions were found [%s]", stdCaps.lcdOperatorId);
      }
    }

    return ret;
  }

  private static Dimension selectCompatibleDimension(List<String> supportedDimensions) {
    if (supportedDimensions == null) {
      return null;
    }

    // The stream is lazy, so once one entry parses, later entries are never parsed or logged.
    return supportedDimensions.stream()
        .map(LcdSettingsWriter::parseDimension)
        .filter(Objects::nonNull)
        .findFirst()
        .orElse(null);
  }

  private static Dimension parseDimension(String dimension) {
    // dimension spec. is always WxH
    String[] bits = dimension.split("x");
    if (bits.length != 2) {
      LOG.warn("Dimension string '%s' could not be parsed", dimension);
      return null;
    }
    try {
      int width = Integer.parseInt(bits[0]);
      int height = Integer.parseInt(bits[1]);
      // Zero, negative and oversized sides are rejected, so "2048x32" and "0x32" both yield null.
      if (width > MAX_DIMENSION || width <= 0 || height > MAX_DIMENSION || height <= 0) {
        LOG.warn("Dimension string '%s' exceeds allowed bounds (max %dx%d)", dimension, MAX_DIMENSION, MAX_DIMENSION);
        return null;
      }
      return new Dimension(width, height);
    } catch (NumberFormatException e) {
      LOG.error(e, "Dimension string '%s' could not be parsed", dimension);
      return null;
    }
  }

  private LcdSettings.LcdSpriteSheet createOperatorIdSpriteSheet(Dimension dimension) {
    LcdSettings.LcdSpriteSheet operatorIdSpriteSheet = new LcdSettings.LcdSpriteSheet();
    operatorIdSpriteSheet.image = createOperatorIdImageSettings(dimension);
    operatorIdSpriteSheet.description = createOperatorIdDescription(dimension);

    return operatorIdSpriteSheet;
  }

  private LcdSpriteSheetImageSettings createOperatorIdImageSettings(Dimension dimension) {
    LcdSpriteSheetImageSettings image = new LcdSpriteSheetImageSettings();
    LcdBitmapRenderer bitmapRenderer = bitmapRendererProvider.getForDimension(dimension.width(), dimension.height());
    image.data = bitmapRenderer.render(getOperatorName());
    image.width = dimension.width();
    image.height = dimension.height();

    return image;
  }

  private LcdSpriteSheetDescription createOperatorIdDescription(Dimension dimension) {
    LcdSpriteSheetDescription description = new LcdSpriteSheetDescription();
    description.meta = createOperatorIdDescriptionMeta(dimension);
    description.frames = List.of(createOperatorIdFrame(dimension));
    return description;
  }

  private LcdSpriteSheetDescriptionMeta createOperatorIdDescriptionMeta(Dimension dimension) {
    LcdSpriteSheetDescriptionMeta meta = new LcdSpriteSheetDescriptionMeta();
    meta.size = new LcdSpriteSheetDescriptionMeta.MetaSize();
    meta.size.width = dimension.width();
    meta.size.height = dimension.height();
    return meta;
  }

  private LcdSpriteSheetDescriptionFrame createOperatorIdFrame(Dimension dimension) {
    LcdSpriteSheetDescriptionFrame frame = new LcdSpriteSheetDescriptionFrame();
    // The frame sits at origin 0,0 with the full dimension, so the entire image is this one
    // sprite.
    frame.filename = "ic_operator_id";
    frame.frame = new LcdSpriteSheetDescriptionFrame.FrameInfo();
    frame.frame.width = dimension.width();
    frame.frame.height = dimension.height();
    frame.frame.x = 0;
    frame.frame.y = 0;
    return frame;
  }

  /**
   * A null name becomes an empty string, which trimInput returns unchanged, producing an
   * all-background bitmap.
   */
  private String getOperatorName() {
    if (operatorAssignment.name == null) {
      return "";
    }
    return operatorAssignment.name;
  }
}
