/*
 * Common view of a decoded overlay: a type tag that the formatter and writer factories switch on,
 * plus its string value.
 */
package com.albenex.pss.mediaserver.metadata;

public interface MetadataOverlay {
    MetadataOverlayType getType();
    String getValue();
}
