package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.ContextResultHolder;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.metadata.MetadataOverlay;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.nio.ByteBuffer;

/**
 * Writes the response of one media request (an MP4 file or fragment, a DASH segment, a JPEG,
 * audio, frame times ...) from the frames that MediaRequest produces, and tells MediaRequest what
 * the format needs: which codecs, whether passthrough is allowed, how timestamps and audio are
 * aligned.
 */
public interface MediaRequestResponseBuilder {

    /**
     * What output frame timestamps are measured from.
     */
    enum TimestampMode {
        NONE,
        FROM_REQUEST_START,
        FROM_CLIP_START
    }

    /**
     * How audio is aligned at the start and end of a response: NORMAL cuts at the requested
     * times, SEAMLESS reads a little more on each side so consecutive responses join without a
     * gap, EXTRA_FRAMES reads the encoder's extra samples at the end so they can be dropped.
     */
    enum AudioResponseAlignMode {
        NORMAL,
        SEAMLESS,
        EXTRA_FRAMES
    }

    /**
     * Sees the frames of a read before the real frames are produced, for responses that need to
     * know sizes or times up front.
     */
    interface VideoFramePreviewer {
        void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags);

        void finished(double lastFrameTimeIncluded, String error, int flags);

        /**
         * Extra read-frame flags for the preview read.
         */
        int getPreviewFlags();
    }

    /**
     * Told when the response has dropped data, so that frames sent after it may not decode.
     */
    @FunctionalInterface
    interface OutputCorruptionListener {
        void outputCorrupted();
    }

    void init(int id, ContextResultHolder contextResult, String downloadFilename, String etag, boolean headOnly,
            boolean gzipAllowed, OutputProgressGraph progress);

    boolean isBeforeHeaders();

    boolean isComplete();

    void assertComplete();

    boolean requestCancelled();

    void writeFrame(ByteBuffer processedFrame, double timestamp, MetadataOverlay metadataOverlay, FrameFlags frameFlags);

    void addDataWrittenListener(DataWrittenListener dataWrittenListener, boolean isAudio);

    void setError(int httpErrorCode, String error);

    void writeTail(double lastFrameTimeIncluded, boolean bof, boolean eof);

    boolean isOutputCorruptionPossible();

    void setOutputCorruptionListener(OutputCorruptionListener listener);

    void setVideoMeta(VideoStreamMetadata videoMetadata);

    void setVideoOutputParams(VideoCodecValues videoCodecValues, boolean passthrough);

    void setVideoEncoderMeta(ByteBuffer encoderMeta);

    void setAudioOutputParams(AudioOutputCodecValues audioCodecValues, AudioTranscodeTimingAdjustment audioTiming, boolean passthrough, String meta);

    void setAudioEncoderMeta(ByteBuffer encoderMeta);

    double getFps();

    void setDuration(double start, double duration);

    Codec getAudioCodec();

    Codec getVideoCodec();

    /**
     * Whether the response takes video; by default when it has a video codec.
     */
    default boolean wantVideo() {
        return getVideoCodec() != null;
    }

    /**
     * Whether the response takes audio; by default when it has an audio codec.
     */
    default boolean wantAudio() {
        return getAudioCodec() != null;
    }

    /**
     * Whether codec resources left by earlier requests may be reused for this one.
     */
    default boolean allowRecycledCodecResources() {
        return true;
    }

    /**
     * Whether silent audio is made up when the source has none.
     */
    default boolean createSilentAudioIfNoAudio() {
        return false;
    }

    boolean supportsVideoPassthroughRotation();

    boolean allowVideoPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues vcodecValues);

    boolean allowAudioPassthrough(AudioStreamMetadata audioMetadata, AudioOutputCodecValues acodecValues);

    boolean getAudioPassthroughTimestampConditioningRequired();

    boolean isSingleFrameOnly();

    boolean getRequireDurationUpFront();

    AudioResponseAlignMode getAudioStartAlignment();

    AudioResponseAlignMode getAudioEndAlignment();

    boolean getExtendVideoToSyncPoint();

    TimestampMode getFrameTimestampMode();

    boolean getNeedFrames();

    boolean getNeedFrameBurnin();

    boolean getNeedEncoderMetaEvenIfNoFrames();

    /**
     * A previewer for the video read, or null when none is needed.
     */
    VideoFramePreviewer getVideoFramePreviewer();

    VideoFramePreviewer getAudioFramePreviewer();

    /**
     * No more input frames of the kind will come; the last one ended at inputEndTime.
     */
    void inputFinished(boolean isAudio, double inputEndTime);
}
