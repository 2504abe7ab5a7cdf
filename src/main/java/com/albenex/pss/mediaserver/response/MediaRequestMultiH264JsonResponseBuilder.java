/*
 * Produces the JSON frame document of its parent with H.264 frames. The first encoder
 * configuration it receives is kept and placed, base64-encoded, at the head of the document
 * through headerFields. Source frames may be passed through only when useSourceDimension is set.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.metadata.MetadataOverlayWriterFactory;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * The JSON frame document of {@link MediaRequestMultiJpegJsonResponseBuilder} with H.264 frames;
 * the encoder's codec configuration goes before the frames as "codecData" (base64). With
 * useSourceDimension suitable H.264 source frames are passed through at their own size.
 */
public class MediaRequestMultiH264JsonResponseBuilder extends MediaRequestMultiJpegJsonResponseBuilder {

    private final boolean useSourceDimension;
    private byte[] codecData;

    public MediaRequestMultiH264JsonResponseBuilder(MetadataOverlayWriterFactory writerFactory, boolean includeMeta, boolean useSourceDimension) {
        super(writerFactory, includeMeta);
        this.useSourceDimension = useSourceDimension;
    }

    @Override
    public Codec getVideoCodec() {
        return Codec.H264;
    }

    @Override
    public boolean getNeedEncoderMetaEvenIfNoFrames() {
        return true;
    }

    @Override
    public boolean allowVideoPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues vcv) {
        // The flag is checked first, so without it no source stream is passed through, whatever
        // the helper would say.
        return useSourceDimension && PassthroughHelper.isH264WithAcceptableBitRateAndCertification(videoMetadata, vcv);
    }

    @Override
    public void setVideoEncoderMeta(ByteBuffer encoderMeta) {
        // Only the first non-null configuration is kept and later ones are ignored. Reading
        // through a duplicate leaves the caller's buffer position unchanged.
        if (encoderMeta != null && codecData == null) {
            codecData = new byte[encoderMeta.remaining()];
            encoderMeta.duplicate().get(codecData);
        }
    }

    @Override
    protected String headerFields() {
        // The trailing comma lets the field sit before "frames" inside the opening brace. With no
        // configuration yet, nothing is added.
        return codecData == null ? "" : "\"codecData\":\"" + Base64.getEncoder().encodeToString(codecData) + "\",";
    }
}
