/*
 * Renders one line of text into a width-by-height bitmap of one byte per pixel and returns it
 * Base64-encoded. render fills the buffer with background bytes and shortens the text with
 * trimInput, which measures glyph widths with measureWidth. It then centres the fixed-height glyph
 * band vertically and advances a pen left to right by each glyph's width. drawGlyph walks a
 * glyph's rows, and drawGlyphRow unpacks each row's bits into foreground bytes, dropping any pixel
 * that falls outside the buffer.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

import java.util.Arrays;
import java.util.Base64;

public class LcdBitmapRenderer {
  private static final char ELLIPSIS = '\u2026';
  private static final byte BACKGROUND = (byte) 0xFF;
  private static final byte FOREGROUND = 0x00;
  private static final int LEFT_MARGIN = 1;

  private final int width;
  private final int height;

  public LcdBitmapRenderer(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public String render(String text) {
    final byte[] pixels = new byte[width * height];
    Arrays.fill(pixels, BACKGROUND);

    final String input = trimInput(width, text);
    // With the 25-pixel glyph height and a 32-pixel screen, top is (32-25)/2 = 3. A screen shorter
    // than 25 gives a negative top, and drawGlyph skips the rows that land above the buffer.
    final int top = (height - LcdRobotoCondensedBoldFont.GLYPH_HEIGHT) / 2;
    int penX = LEFT_MARGIN;
    for (int i = 0; i < input.length(); i++) {
      final LcdRobotoCondensedBoldFont.Glyph g =
          LcdRobotoCondensedBoldFont.glyph(input.charAt(i));
      drawGlyph(pixels, g, penX, top);
      penX += g.width;
    }

    return Base64.getEncoder().encodeToString(pixels);
  }

  private void drawGlyph(byte[] pixels,
      LcdRobotoCondensedBoldFont.Glyph glyph, int originX, int originY) {
    for (int row = 0, y = originY;
        row < glyph.rows.length && y < height; row++, y = originY + row) {
      if (glyph.rows[row] == 0 || y < 0) {
        continue;
      }
      drawGlyphRow(pixels, glyph, originX, y, glyph.rows[row]);
    }
  }

  private void drawGlyphRow(byte[] pixels,
      LcdRobotoCondensedBoldFont.Glyph glyph, int originX, int y, int bits) {
    for (int col = 0, x = originX; col < glyph.width && x < width; col++, x = originX + col) {
      // Bits are read most-significant first relative to the glyph's own width: for width 5, col 0
      // tests bit 4 and col 4 tests bit 0.
      final int bitPosition = glyph.width - 1 - col;
      boolean lit = (bits & (1 << bitPosition)) != 0;
      if (!lit || x < 0) {
        continue;
      }
      // The buffer is row-major, so pixel (x, y) sits at y*width + x.
      pixels[y * width + x] = FOREGROUND;
    }
  }

  static int measureWidth(String text) {
    int total = 0;
    for (int i = 0; i < text.length(); i++) {
      total += LcdRobotoCondensedBoldFont.glyph(text.charAt(i)).width;
    }
    return total;
  }

  /**
   * Trims the available text, if necessary to avoid overflowing the bitmap.
   * If trimmed, appends an ellipsis.
   * If no character fits, only the ellipsis is returned.
   *
   * @param screenWidth in pixels
   * @param text to trim
   * @return trimmed text
   */
  static String trimInput(int screenWidth, String text) {
    String in = text;
    int lastCharIndex = text.length() - 1;
    // Each pass cuts the candidate to the first lastCharIndex characters of the text, appends the
    // ellipsis and re-measures the whole string. For "abc" that is "ab…", then "a…", then "…".
    // When the index drops below zero the loop stops, so the lone ellipsis is returned even if it
    // is too wide, and empty text comes back unchanged.
    while (lastCharIndex >= 0 && measureWidth(in) > screenWidth) {
      in = in.substring(0, lastCharIndex--) + ELLIPSIS;
    }
    return in;
  }
}
