/*
 * Serves a DASH recording whose manifest arrives as a stream and whose segments come from a
 * provider. Each segment request goes straight to the provider with its file name and its video or
 * audio flag. Closing releases the base source first and then the provider.
 */
package com.albenex.pss.mediaserver.video.dash;

import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;

import java.io.IOException;

/**
 * A DASH recording stored as files: the manifest, and segments opened through the provider.
 */
public class DashVideoFileSource extends BaseDashVideoFileSource {

    private final DashSegmentStreamProvider segmentProvider;

    public DashVideoFileSource(MediaServerStream manifestStream, DashSegmentStreamProvider segmentProvider,
            VideoSourceExternalMetadata externalMetadata, AudioStreamSelector audioSelector) {
        super(manifestStream, externalMetadata, audioSelector);
        this.segmentProvider = segmentProvider;
    }

    @Override
    protected MediaServerStream getSegmentStream(String filename, boolean isVideo) {
        return segmentProvider.getSegmentStream(filename, isVideo);
    }

    @Override
    public void close() {
        // The base source is closed first and then the provider, whose IOException is dropped so
        // that close cannot throw.
        super.close();
        try {
            segmentProvider.close();
        } catch (IOException ignored) {
        }
    }
}
