/*
 * Creates a new overlay generator for each video source. The burn-in provider supplies a generator
 * built from that source's metadata, and the M500 parser is the only one tried when burn-in
 * decoding finds no fields.
 */
package com.albenex.pss.mediaserver.metadata;

import com.albenex.pss.mediaserver.burnin.MediaRequestBurninProvider;
import com.albenex.pss.mediaserver.metadata.m500.M500MetadataOverlayParser;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;

import java.util.List;

public class MetadataOverlayGeneratorFactory {
    private final MediaRequestBurninProvider burninProvider;

    public MetadataOverlayGeneratorFactory(MediaRequestBurninProvider burninProvider) {
        this.burninProvider = burninProvider;
    }

    public MetadataOverlayGenerator create(VideoSourceMetadata metadata) {
        return new DefaultMetadataOverlayGenerator(burninProvider.createGenerator(metadata), List.of(
                new M500MetadataOverlayParser()
        ));
    }
}
