/*
 * Generator used when no overlay is wanted: decoding and synthesis both return null.
 */
package com.albenex.pss.mediaserver.metadata;

import java.nio.ByteBuffer;

public class NoopMetadataOverlayGenerator implements MetadataOverlayGenerator {
    @Override
    public MetadataOverlay decodeMetadataOverlay(ByteBuffer frame) {
        return null;
    }

    @Override
    public String synthesize(double frameDisplayTime) {
        return null;
    }
}
