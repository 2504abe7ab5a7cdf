/*
 * Builds formatters bound to a list of timecode track elements. Burn-in overlays go through the
 * BurninFormatter with those elements, while UNKNOWN and M500 overlays show their raw value.
 */
package com.albenex.pss.mediaserver.metadata;

import com.albenex.pss.mediaserver.TimecodeTrackElementType;
import com.albenex.pss.mediaserver.burnin.BurninFormatter;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;

import java.util.List;

public class MetadataOverlayFormatterFactory {
    private final BurninFormatter burninFormatter;

    public MetadataOverlayFormatterFactory(BurninFormatter burninFormatter) {
        this.burninFormatter = burninFormatter;
    }

    public MetadataOverlayFormatter create(List<TimecodeTrackElementType> elements) {
        // The switch must cover every MetadataOverlayType, so a new type needs a case here. A
        // BURNIN overlay that is not a BurninMetadata fails with a ClassCastException.
        return metadata -> switch (metadata.getType()) {
            case BURNIN -> burninFormatter.format((BurninMetadata) metadata, elements);
            case UNKNOWN, M500 -> metadata.getValue();
        };
    }
}
