/*
 * Turns a frame's metadata bytes into an overlay. The burn-in generator decodes first, and only
 * when that yields no fields is the raw value offered to the parsers in list order, with the first
 * whose canParse accepts it doing the parse. A value no parser accepts becomes a
 * DefaultMetadataOverlay. Synthesis for a display time is passed straight to the burn-in
 * generator.
 */
package com.albenex.pss.mediaserver.metadata;

import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.burnin.MediaRequestBurninGenerator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class DefaultMetadataOverlayGenerator implements MetadataOverlayGenerator {
    private final MediaRequestBurninGenerator burninGenerator;
    private final List<MetadataOverlayParser> parsers;

    public DefaultMetadataOverlayGenerator(MediaRequestBurninGenerator burninGenerator, List<MetadataOverlayParser> parsers) {
        this.burninGenerator = burninGenerator;
        this.parsers = parsers;
    }

    @Override
    public MetadataOverlay decodeMetadataOverlay(ByteBuffer frame) throws IOException {
        final BurninMetadata burninMetadata = burninGenerator.decodeBurninMetadata(frame);
        return burninMetadata.fields().isEmpty() ? parse(burninMetadata.value()) : burninMetadata;
    }

    @Override
    public String synthesize(double frameDisplayTime) {
        return burninGenerator.synthesize(frameDisplayTime);
    }

    private MetadataOverlay parse(String value) {
        for (MetadataOverlayParser parser : parsers) {
            if (parser.canParse(value)) {
                return parser.parse(value);
            }
        }

        return new DefaultMetadataOverlay(value);
    }
}
