/*
 * Fallback overlay that keeps the raw decoded string unchanged, is typed UNKNOWN, and prints as
 * that string.
 */
package com.albenex.pss.mediaserver.metadata;

public record DefaultMetadataOverlay(String value) implements MetadataOverlay {
    @Override
    public MetadataOverlayType getType() {
        return MetadataOverlayType.UNKNOWN;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
