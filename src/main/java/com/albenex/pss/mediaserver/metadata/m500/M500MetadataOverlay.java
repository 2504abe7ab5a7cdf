/*
 * Supplies an overlay that always reports the M500 type and carries an empty string as its value.
 */
package com.albenex.pss.mediaserver.metadata.m500;

import com.albenex.pss.mediaserver.metadata.MetadataOverlay;
import com.albenex.pss.mediaserver.metadata.MetadataOverlayType;

public class M500MetadataOverlay implements MetadataOverlay {

    @Override
    public MetadataOverlayType getType() {
        return MetadataOverlayType.M500;
    }

    @Override
    public String getValue() {
        return "";
    }
}
