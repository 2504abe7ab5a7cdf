package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

/**
 * One frame of an LCD sprite sheet: its name and the area of the sheet it covers.
 */
public class LcdSpriteSheetDescriptionFrame {
  /** The area of a frame within the sheet, in pixels. */
  public static class FrameInfo {
    public int x;
    public int y;
    public int width;
    public int height;
  }

  public String filename;
  public FrameInfo frame;
}
