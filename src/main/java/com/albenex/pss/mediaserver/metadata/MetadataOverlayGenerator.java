/*
 * Decodes per-frame overlay bytes into a MetadataOverlay and produces overlay text for a display
 * time.
 */
package com.albenex.pss.mediaserver.metadata;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface MetadataOverlayGenerator {
    MetadataOverlay decodeMetadataOverlay(ByteBuffer frame) throws IOException;
    String synthesize(double frameDisplayTime);
}
