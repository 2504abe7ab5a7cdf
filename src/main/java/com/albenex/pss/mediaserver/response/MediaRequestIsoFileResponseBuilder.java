package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4Builder;

import java.io.IOException;

/**
 * MP4 for the web player: H.264 video and AAC audio in fragments that the player can append as
 * they arrive, timestamps counting from the request start.
 */
public class MediaRequestIsoFileResponseBuilder extends BaseIsoFragmentResponseBuilder {
    private static final Log LOG = Log.makeLog();

    private double duration;

    public MediaRequestIsoFileResponseBuilder() {
        builder = new Mp4Builder(Mp4Builder.FileType.MP4, Mp4Builder.Mp4Layout.FRAGMENTED, mdatAllocator);
        zeroFirstTimestamp = true;
        includeNoDisplayFramesThreshold = 1.0;
    }

    @Override
    public TimestampMode getFrameTimestampMode() {
        return TimestampMode.FROM_REQUEST_START;
    }

    @Override
    public Codec getAudioCodec() {
        return Codec.AAC;
    }

    @Override
    public Codec getVideoCodec() {
        return Codec.H264;
    }

    @Override
    public boolean getRequireDurationUpFront() {
        // the duration goes in the header
        return true;
    }

    @Override
    public void setDuration(double start, double duration) {
        this.duration = duration;
    }

    @Override
    protected void writeHttpHeader() {
        raw.setHeader(200, "video/mp4", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
    }

    @Override
    protected void writeContentHeader() throws IOException {
        builder.setDuration(duration, 1);
        LOG.info("%s: Writing MP4 header a:%s v:%s, d:%s", id, audioCodecValues != null, videoCodecValues != null, duration);
        super.writeContentHeader();
    }
}
