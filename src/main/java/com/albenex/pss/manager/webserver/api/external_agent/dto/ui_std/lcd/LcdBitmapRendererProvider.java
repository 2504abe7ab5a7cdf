package com.albenex.pss.manager.webserver.api.external_agent.dto.ui_std.lcd;

/**
 * Gives the bitmap renderer for an LCD area of a given size.
 */
@FunctionalInterface
public interface LcdBitmapRendererProvider {
  LcdBitmapRenderer getForDimension(int width, int height);
}
