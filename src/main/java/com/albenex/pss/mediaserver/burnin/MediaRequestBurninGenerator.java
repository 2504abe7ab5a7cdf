package com.albenex.pss.mediaserver.burnin;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Produces the burn-in text of a media request: decoded from the source's burn-in (subtitle)
 * frames, or made up from the frame time when the source has none.
 */
public interface MediaRequestBurninGenerator {

    /**
     * Decodes the burn-in metadata carried by a subtitle frame.
     */
    BurninMetadata decodeBurninMetadata(ByteBuffer frame) throws IOException;

    /**
     * The synthetic burn-in text for a frame shown at the given time, or null for none.
     */
    String synthesize(double frameDisplayTime);
}
