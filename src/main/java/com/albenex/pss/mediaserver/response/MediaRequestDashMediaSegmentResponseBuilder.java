package com.albenex.pss.mediaserver.response;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.mp4.Mp4Builder;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Content builder for DASH media segments.
 */
public class MediaRequestDashMediaSegmentResponseBuilder extends MediaRequestDashSegmentBaseResponseBuilder {

    private static final Log LOG = Log.makeLog();

    /**
     * Maximum number of fragments (moofs) to include in a single video segment.
     */
    private static int MAX_MOOVS_PER_SEGMENT = 10;

    public MediaRequestDashMediaSegmentResponseBuilder(DashSegmentType type, int segmentNumber) {
        super(type);

        // demand audio or video based on segment type
        if (type != DashSegmentType.AUDIO) {
            setAudioEncoderMeta(null);
        }
        if (type != DashSegmentType.VIDEO) {
            setVideoEncoderMeta(null);
        }
        builder = new Mp4Builder(Mp4Builder.FileType.MP4, Mp4Builder.Mp4Layout.SEGMENT, mdatAllocator);
        int moovsPerSegment;
        if (type == DashSegmentType.VIDEO) {
            // video segments may hold several fragments
            moovsPerSegment = MAX_MOOVS_PER_SEGMENT;
        } else {
            // audio segments hold a single fragment
            moovsPerSegment = 1;
        }
        // Sets the fragment count per segment: ten for video, one for audio.
        this.maxMoofCount = moovsPerSegment;
        if (segmentNumber == 1) {
            // zero timestamp of first segment
            zeroFirstTimestamp = true;
            // and include no-display frames close to the first frame
            includeNoDisplayFramesThreshold = 1.0;
        }
        // allow mid-gop breaks so segments keep a fixed duration
        this.allowMidGopBreaks = true;
        // fragment sequence numbers follow on from those of the preceding segments
        builder.setSequenceNumberAllocator(new AtomicInteger(segmentNumber * moovsPerSegment - 1));
    }

    @Override
    public boolean getExtendVideoToSyncPoint() {
        // extend to sync point so we know for sure we have an actual keyframe at the start of each response
        return true;
    }

    @Override
    public boolean getRequireDurationUpFront() {
        // treated like download-mp4: the source is fully read before the headers are written
        return true;
    }

    @Override
    public MediaRequestResponseBuilder.AudioResponseAlignMode getAudioStartAlignment() {
        // Later segments align audio seamlessly with the previous segment's end.
        if (this.zeroFirstTimestamp) {
            // first segment starts with normal alignment
            return MediaRequestResponseBuilder.AudioResponseAlignMode.NORMAL;
        } else {
            return MediaRequestResponseBuilder.AudioResponseAlignMode.SEAMLESS;
        }
    }

    @Override
    public MediaRequestResponseBuilder.AudioResponseAlignMode getAudioEndAlignment() {
        return MediaRequestResponseBuilder.AudioResponseAlignMode.SEAMLESS;
    }

    /*
     * Output overrides
     */

    @Override
    protected boolean writeNoContentHttpHeader(boolean eof) {
        if (eof) {
            // at end of media return 404 to signal there are no more segments
            LOG.info("%s: Empty", id);
            // setError sends the 404 header and completes; returning true stops writeTail going
            // on.
            setError(404, "No more segments");
            return true;
        }
        return super.writeNoContentHttpHeader(eof);
    }

    @Override
    protected void writeHttpHeader() {
        switch (type) {
            case AUDIO:
                raw.setHeader(200, "audio/iso.segment", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
                break;
            case VIDEO:
                raw.setHeader(200, "video/iso.segment", null, MediaRequestRawResponse.GzipType.NONE, null, null, false);
                break;
            default:
                // Only AUDIO and VIDEO segments have a content type; any other type fails header
                // writing, which the caller turns into a response error.
                throw new Error("Unknown segment type " + type);
        }
    }

    @Override
    protected void writeContentHeader() throws IOException {
        LOG.info("%s: Writing media segment header a:%s v:%s", id, audioCodecValues != null, videoCodecValues != null);
        super.writeContentHeader();
    }

}
