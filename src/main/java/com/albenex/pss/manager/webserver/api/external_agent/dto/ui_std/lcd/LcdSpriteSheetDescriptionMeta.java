package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

/**
 * The meta part of an LCD sprite sheet description: the size of the whole sheet.
 */
public class LcdSpriteSheetDescriptionMeta {
  /** A width and height in pixels. */
  public static class MetaSize {
    public int width;
    public int height;
  }

  public MetaSize size;
}
