/*
 * Serves a JPEG file as a one-frame video, taking its stream metadata from the image bytes;
 * everything else is inherited from StillImageFileVideoSource.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.avstream.StaticImageWithMetadata;
import com.albenex.pss.mediaserver.stream.MediaServerStream;

/**
 * A JPEG file served as a one-frame video.
 */
public class JpegFileVideoSource extends StillImageFileVideoSource {

    public JpegFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata) {
        super(stream, externalMetadata);
    }

    @Override
    protected VideoStreamMetadata createMetadata(byte[] image) {
        return StaticImageWithMetadata.getMetadataForJpeg(image, null);
    }
}
