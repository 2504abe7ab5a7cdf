package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.ContextResultHolder;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Base response builder: writes the HTTP header lazily on the first frame or tail, routes errors
 * to the context result and the raw response, and runs cleanup at most once.
 */
public abstract class MediaRequestBaseResponseBuilder implements MediaRequestResponseBuilder {

    static public int MAX_AUDIO_RESPONSE_BPS = 0;

    private static final Log LOG = Log.makeLog();

    protected int id;
    private boolean writtenHeader;
    protected MediaRequestRawResponse raw;
    private boolean cleanedUp;
    protected ContextResultHolder contextResult;
    private Metrics metrics;

    @Override
    public String toString() {
        // Example: MediaRequestDashInitSegmentResponseBuilder becomes "DashInitSegmentBuilder
        // zok"; needs raw, so only valid after init.
        return getClass().getSimpleName().replace("MediaRequest", "").replace("Response", "")
                + (raw.isGzipAllowed() ? " zok" : " nozip");
    }

    @Override
    public void init(int id, ContextResultHolder contextResult, String downloadFilename, String etag, boolean headOnly,
            boolean gzipAllowed, OutputProgressGraph progress) {
        this.id = id;
        this.contextResult = contextResult;
        this.raw = new MediaRequestRawResponse(id, contextResult, downloadFilename, etag, headOnly, gzipAllowed,
                progress);
    }

    /*
     * Input
     */

    @Override
    public boolean isBeforeHeaders() {
        // True until a header has been written or the response has completed some other way.
        return !writtenHeader && !raw.isComplete();
    }

    @Override
    public boolean isComplete() {
        boolean result = raw.isComplete();
        // Checking completion also triggers cleanup, so any caller polling this releases resources
        // once the raw response is done.
        if (result && !cleanedUp) {
            cleanup();
        }
        return result;
    }

    @Override
    public void assertComplete() {
        raw.assertComplete();
        if (!cleanedUp) {
            cleanup();
        }
    }

    @Override
    public boolean requestCancelled() {
        // Cleanup runs only once the request is known to be cancelled.
        boolean result = raw.requestCancelled();
        if (result && !cleanedUp) {
            cleanup();
        }
        return result;
    }

    @Override
    public void writeFrame(ByteBuffer processedFrame, double timestamp, MetadataOverlay metadataOverlay,
            FrameFlags frameFlags) {
        if (frameFlags.isNoDisplay()) {
            // no-display frames are not written
            return;
        }
        // The first displayed frame triggers header writing and passes its time to the progress
        // graph.
        writeHeaderIfRequired(timestamp);
        // Header writing may itself complete the response, e.g. on error or when the size says
        // nothing more is needed; frames are then dropped.
        if (raw.isComplete()) {
            return;
        }
        try {
            writeContentFrame(timestamp, frameFlags.isAudio(), processedFrame, metadataOverlay);
        } catch (IOException e) {
            raw.writeError(e, false, "Failed to write frame");
        }
    }

    /*
     * Output
     */

    @Override
    public void addDataWrittenListener(DataWrittenListener dataWrittenListener, boolean isAudio) {
        raw.addDataWrittenListener(dataWrittenListener);
    }

    @Override
    public void setError(int httpErrorCode, String error) {
        boolean abort = false;
        // Result classification: 404 is not-found, 500 internal, any other code a request error.
        if (contextResult != null) {
            if (httpErrorCode == 404) {
                contextResult.setNotFoundError(error);
            } else if (httpErrorCode == 500) {
                contextResult.setInternalError(error);
            } else {
                contextResult.setRequestError(error);
            }
        }
        if (!raw.isComplete()) {
            // Before headers, a plain-text error status can still be sent; its body never includes
            // the error text.
            if (!writtenHeader) {
                LOG.info("%d Sending error response %d - %s", id, httpErrorCode, error);
                try {
                    raw.setHeader(httpErrorCode, "text/plain", "UTF-8", MediaRequestRawResponse.GzipType.NONE, null, null,
                            false);
                    raw.getResponseWriter().println("Internal error. See logs.");
                } catch (Throwable e) {
                    abort = true;
                    LOG.info("%d Error trying to write error to response: %s", id, e.getMessage());
                }
            } else {
                // here we decide if this 'error' just means request cancelled
                // we give the implementer an opportunity to write the trailer
                // and to cleanup the stream
                try {
                    if (writeErrorContentTail(error)) {
                        LOG.info("%d Completing response with error %d - %s", id, httpErrorCode, error);
                    } else {
                        LOG.info("%d Aborting response with error %d - %s", id, httpErrorCode, error);
                        abort = true;
                    }
                } catch (IOException e) {
                    LOG.info("%d Error completing response with error %d - %s; abort instead", id, httpErrorCode, error);
                    abort = true;
                }
            }
        }
        // Cleanup happens before the final abort or completion, on both paths.
        if (!cleanedUp) {
            cleanup();
        }
        if (!raw.isComplete()) {
            if (abort) {
                // this will include the internal error experienced above
                raw.abort();
            } else {
                raw.flushThenCompleteContinuation();
            }
        }
    }

    @Override
    public void writeTail(double lastFrameTimeIncluded, boolean bof, boolean eof) {
        // No header written yet means no frames were written.
        boolean contentEmpty = !writtenHeader;
        if (contentEmpty) {
            // A subclass may answer an empty response with its own header (e.g. a 404) and end
            // here.
            if (writeNoContentHttpHeader(eof)) {
                return;
            }
        }

        // be sure the header's been written
        writeHeaderIfRequired(null);
        if (raw.isComplete()) {
            // already errored, etc
            return;
        }

        if (LOG.doTrace()) {
            LOG.trace("%d Completing response with success - %f%s%s", id, lastFrameTimeIncluded,
                    bof ? "bof" : "", eof ? "eof" : "");
        }
        try {
            writeContentTail(contentEmpty, lastFrameTimeIncluded, bof, eof);
        } catch (IOException e) {
            raw.writeError(e, false, "Failed to write tail");
            return;
        }
        // end trace
        if (metrics != null) {
            metrics.finish();
        }
        if (!raw.isComplete()) {
            raw.flushThenCompleteContinuation();
        }
    }

    protected void writeHeaderIfRequired(Double firstFrameTime) {
        // Runs at most once; writtenHeader is set before writing, so a failed header is never
        // retried.
        if (!writtenHeader && !raw.isComplete()) {
            // trace that we've made it enough to send headers
            if (firstFrameTime != null) {
                // for now, treat this as the only info we pass up on input
                OutputProgressGraph graph = raw.getGraph();
                if (graph != null) {
                    graph.setFirstFrameTime(firstFrameTime);
                }
            }
            writtenHeader = true;
            if (LOG.doTrace()) {
                LOG.trace("%d Writing response header", id);
            }
            // Child metrics are created only once and only when the context has metrics;
            // contextResult must not be null here.
            if (contextResult.metrics() != null && metrics == null) {
                metrics = contextResult.metrics().createChildMetrics("response-" + this);
            }
            try {
                // Any throwable from the HTTP header becomes a response error; content header IO
                // errors are reported separately.
                writeHttpHeader();
                if (raw.isComplete()) {
                    // size said we're already done
                    return;
                }
                try {
                    writeContentHeader();
                } catch (IOException e) {
                    raw.writeError(e, false, "Failed to write response content header");
                }
            } catch (Throwable t) {
                raw.writeError(t, false, "Failed to write response header");
            }
        }
    }

    @Override
    public boolean isOutputCorruptionPossible() {
        // if *any* of the frames we produce are broken then playback will not be possible
        return false;
    }

    @Override
    public void setOutputCorruptionListener(MediaRequestResponseBuilder.OutputCorruptionListener listener) {
        // ignore
    }

    @Override
    public void setVideoMeta(VideoStreamMetadata videoMetadata) {
        // ignore
    }

    @Override
    public void setVideoOutputParams(VideoCodecValues videoCodecValues, boolean passthrough) {
        // ignore
    }

    @Override
    public void setVideoEncoderMeta(ByteBuffer encoderMeta) {
        // ignore
    }

    @Override
    public void setAudioOutputParams(AudioOutputCodecValues audioCodecValues, AudioTranscodeTimingAdjustment audioTiming,
            boolean passthrough, String meta) {
        // ignore
    }

    @Override
    public void setAudioEncoderMeta(ByteBuffer encoderMeta) {
        // ignore
    }

    @Override
    public double getFps() {
        return 0;
    }

    @Override
    public void setDuration(double start, double duration) {
        // ignore
    }

    @Override
    public Codec getAudioCodec() {
        return null;
    }

    @Override
    public Codec getVideoCodec() {
        return null;
    }

    @Override
    public boolean supportsVideoPassthroughRotation() {
        return false; // default to logical rotation
    }

    @Override
    public boolean allowVideoPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues vcodecValues) {
        return false;
    }

    @Override
    public boolean allowAudioPassthrough(AudioStreamMetadata audioMetadata, AudioOutputCodecValues acodecValues) {
        return false;
    }

    @Override
    public boolean getAudioPassthroughTimestampConditioningRequired() {
        return true;
    }

    @Override
    public boolean isSingleFrameOnly() {
        return false;
    }

    @Override
    public boolean getRequireDurationUpFront() {
        return false;
    }

    @Override
    public AudioResponseAlignMode getAudioStartAlignment() {
        return AudioResponseAlignMode.NORMAL;
    }

    @Override
    public AudioResponseAlignMode getAudioEndAlignment() {
        return AudioResponseAlignMode.NORMAL;
    }

    @Override
    public boolean getExtendVideoToSyncPoint() {
        return false;
    }

    @Override
    public TimestampMode getFrameTimestampMode() {
        return TimestampMode.NONE;
    }

    @Override
    public boolean getNeedFrames() {
        return true;
    }

    @Override
    public boolean getNeedFrameBurnin() {
        return false;
    }

    @Override
    public boolean getNeedEncoderMetaEvenIfNoFrames() {
        return false;
    }

    /*
     * Input previewing
     */

    @Override
    public VideoFramePreviewer getVideoFramePreviewer() {
        return null;
    }

    @Override
    public VideoFramePreviewer getAudioFramePreviewer() {
        return null;
    }

    /*
     * Input finished
     */

    @Override
    public void inputFinished(boolean isAudio, double inputEndTime) {
    }

    /*
     * Implement these in inheriting classes
     */

    /**
     * Sets headers.
     */
    protected abstract void writeHttpHeader();

    /**
     * Sets http headers for responses with no output frames
     *
     * @param eof
     *            if true, the entire media is finished and this should be a 404
     * @return true if this function actually wrote the header
     */
    protected boolean writeNoContentHttpHeader(boolean eof) {
        return false;
    }

    /**
     * Write this blind.
     */
    protected void writeContentHeader() throws IOException {
    }

    protected abstract void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer processedFrame,
            MetadataOverlay metadataOverlay) throws IOException;

    /**
     * Write blind.
     *
     * @param contentEmpty
     *            true if no frames or other content was written to this response
     * @param lastFrameTimeIncluded
     *            last time considered included by request timing
     * @param bof
     *            true if no more output is available before request start time
     * @param eof
     *            true if no more output is available after request end start time
     */
    protected void writeContentTail(boolean contentEmpty, double lastFrameTimeIncluded, boolean bof, boolean eof)
            throws IOException {
    }

    /**
     * Write this after seeing some content and deciding something went wrong.
     *
     * @param error
     *            the error that triggered cleanup
     * @return true if this function wrote a proper footer and the request should be considered a normal completion
     */
    protected boolean writeErrorContentTail(String error) throws IOException {
        return false;
    }

    protected void doCleanup() {
    }

    /**
     * metrics.finish runs on every call, even after cleanup; doCleanup runs only once.
     */
    protected void cleanup() {
        if (metrics != null) {
            metrics.finish();
        }
        if (!cleanedUp) {
            cleanedUp = true;
            doCleanup();
        }
    }

}
