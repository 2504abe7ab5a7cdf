/*
 * Turns an overlay into display text; MetadataOverlayFormatterFactory builds instances as lambdas.
 */
package com.albenex.pss.mediaserver.metadata;

public interface MetadataOverlayFormatter {
    String format(MetadataOverlay metadata);
}
