package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.stream.MediaServerStream;

import java.awt.Dimension;

/**
 * A BMP file served as a one-frame video; its size comes from the bitmap info header (width and
 * height as little-endian ints at offsets 18 and 22; a negative height is a top-down bitmap).
 */
public class BmpFileVideoSource extends StillImageFileVideoSource {

    public BmpFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata) {
        super(stream, externalMetadata);
    }

    private static int le32(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }

    @Override
    protected VideoStreamMetadata createMetadata(byte[] image) {
        if (image.length < 26 || image[0] != 'B' || image[1] != 'M') {
            throw new IllegalArgumentException("not a BMP file");
        }
        int width = le32(image, 18);
        int height = Math.abs(le32(image, 22));
        return new VideoStreamMetadata(Codec.BMP, new Dimension(width, height), null, STILL_FPS, null);
    }
}
