/*
 * Chooses a JSON writer by overlay type. BURNIN gets a BurninWriter with a fresh formatter and the
 * stored element list, while the other types get a writer that emits nothing.
 */
package com.albenex.pss.mediaserver.metadata;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.mediaserver.burnin.BurninFormatterFactory;
import com.albenex.pss.mediaserver.burnin.BurninWriter;

import java.util.List;

public class MetadataOverlayWriterFactory {
    private final List<TimecodeTrackElementType> elements;

    public MetadataOverlayWriterFactory(List<TimecodeTrackElementType> elements) {
        this.elements = elements;
    }

    /**
     * Leaves elements null, and create then passes that null to BurninWriter.
     */
    public MetadataOverlayWriterFactory() {
        this.elements = null;
    }

    /**
     * The unchecked cast relies on the caller choosing a T that matches type; a mismatch is not
     * caught here.
     */
    @SuppressWarnings("unchecked")
    public <T extends MetadataOverlay> MetadataOverlayWriter<T> create(MetadataOverlayType type) {
        return switch (type) {
            case BURNIN -> (MetadataOverlayWriter<T>) new BurninWriter(BurninFormatterFactory.create(), elements);
            case UNKNOWN, M500 -> (metadata, jsonWriter) -> {
            };  // nothing is written for these types
        };
    }
}
