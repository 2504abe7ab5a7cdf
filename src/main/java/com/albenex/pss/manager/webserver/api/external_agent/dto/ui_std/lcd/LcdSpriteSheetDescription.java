package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

import java.util.List;

/**
 * How an LCD sprite sheet is laid out: its size and its frames.
 */
public class LcdSpriteSheetDescription {
  public LcdSpriteSheetDescriptionMeta meta;
  public List<LcdSpriteSheetDescriptionFrame> frames;
}
