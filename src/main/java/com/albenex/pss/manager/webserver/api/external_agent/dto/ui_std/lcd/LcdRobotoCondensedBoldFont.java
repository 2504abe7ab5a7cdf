/*
 * Loads a rasterised font once, at class initialisation, from a JSON classpath resource into a
 * static map from character to glyph. It then serves glyph lookups to the renderer and falls back
 * to the space glyph for characters the map lacks.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class LcdRobotoCondensedBoldFont {
  /**
   * This is a fixed constant, not read from the resource; the renderer uses it to centre text
   * vertically.
   */
  static final int GLYPH_HEIGHT = 25;

  static final class Glyph {
    /**
     * Number of pixels (per row) belonging to the glyph.
     */
    int width;
    /**
     * Packed bits, MSB is leftmost pixel.
     * 1 = lit, 0 = off.
     * As a whole, represents a rasterised glyph.
     */
    int[] rows;
  }

  /**
   * Filled once by the static initialiser and only read afterwards. A missing resource or a read
   * failure throws during class initialisation, so every later use of this class fails as well.
   */
  private static Map<Character, Glyph> GLYPHS;

  static {
    try (
        InputStream is = LcdRobotoCondensedBoldFont.class.getResourceAsStream("/com/albenex/pss/manager/fonts/roboto-condensed-bold-rasterised.json")) {
      if (is == null) {
        throw new IllegalArgumentException("Font resource not found in JAR");
      }
      try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
        GLYPHS = new Gson().fromJson(reader,
            new TypeToken<Map<Character, Glyph>>() {
            }.getType());
      }
    } catch (IOException e) {
      throw new RuntimeException("Failed to load font data", e);
    }
  }


  private LcdRobotoCondensedBoldFont() {
  }

  static Glyph glyph(char c) {
    Glyph g = GLYPHS.get(c);
    // Characters absent from the font render as the space glyph, which relies on the resource
    // defining ' '.
    return g != null ? g : GLYPHS.get(' ');
  }
}
