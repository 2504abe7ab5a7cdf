/*
 * Declines every input: canParse always answers false and parse always returns null, so this
 * parser produces no overlay.
 */
package com.albenex.pss.mediaserver.metadata.m500;

import com.albenex.pss.mediaserver.metadata.MetadataOverlay;
import com.albenex.pss.mediaserver.metadata.MetadataOverlayParser;

public class M500MetadataOverlayParser implements MetadataOverlayParser {

    @Override
    public boolean canParse(String value) {
        return false;
    }

    @Override
    public MetadataOverlay parse(String value) {
        return null;
    }
}
