/*
 * Text parser used by DefaultMetadataOverlayGenerator, which calls canParse first and calls parse
 * only on a value it accepted.
 */
package com.albenex.pss.mediaserver.metadata;

public interface MetadataOverlayParser {
    boolean canParse(String value);
    MetadataOverlay parse(String value);
}
