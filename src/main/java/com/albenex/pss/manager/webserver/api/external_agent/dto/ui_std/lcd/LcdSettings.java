package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

import java.util.List;

/**
 * The LCD settings sent to a device: sprite sheets (such as the operator id) beyond those the
 * device has built in.
 */
public class LcdSettings {
  /** A sprite sheet: its image and how it is laid out. */
  public static class LcdSpriteSheet {
    public LcdSpriteSheetImageSettings image;
    public LcdSpriteSheetDescription description;
  }

  public List<LcdSpriteSheet> additionalSpritesheets;
}
