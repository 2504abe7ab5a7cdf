package com.albenex.pss.mediaserver.response;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4Builder;

import java.io.IOException;

/**
 * Content builder for DASH initialization segments.
 */
public class MediaRequestDashInitSegmentResponseBuilder extends MediaRequestDashSegmentBaseResponseBuilder {

    private static final Log LOG = Log.makeLog();

    public MediaRequestDashInitSegmentResponseBuilder(DashSegmentType type) {
        super(type);

        // demand audio or video based on segment type
        if (type != DashSegmentType.AUDIO) {
            // A null call stores nothing here; it only marks the stream type this segment does not
            // carry.
            setAudioEncoderMeta(null);
        }
        if (type != DashSegmentType.VIDEO) {
            setVideoEncoderMeta(null);
        }
        // Fragmented layout: the init segment holds only codec setup, no media.
        builder = new Mp4Builder(Mp4Builder.FileType.MP4, Mp4Builder.Mp4Layout.FRAGMENTED, mdatAllocator);
    }

    @Override
    public boolean getRequireDurationUpFront() {
        // treated like download-mp4: the source is fully read before the headers are written
        return true;
    }

    @Override
    public boolean getNeedFrames() {
        // our init segment doesn't depend on actual content
        return false;
    }

    @Override
    public boolean getNeedEncoderMetaEvenIfNoFrames() {
        return true;
    }

    /*
     * Output overrides
     */

    @Override
    protected void writeHttpHeader() {
        raw.setHeader(200, "video/mp4", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
    }

    @Override
    protected void writeContentHeader() throws IOException {
        // Fixed placeholder duration; the init segment carries no real timing.
        builder.setDuration(0, 1);
        LOG.info("%s: Writing init segment header a:%s v:%s", id, audioCodecValues != null, videoCodecValues != null);
        super.writeContentHeader();
    }

}
