package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

/**
 * The image of an LCD sprite sheet: its size and its bitmap, as the renderer encodes it.
 */
public class LcdSpriteSheetImageSettings {
  public int width;
  public int height;
  public String data;
}
