/*
 * Builds responses that deliver media as a self-contained MP4 download. It always asks for both
 * streams, names H264 as the video codec and the constructor's codec as the audio codec, and
 * decides passthrough by source codec. Setter callbacks store the codec values, metadata, duration
 * and the first non-null encoder metadata for each stream in protected fields that subclasses
 * read. Two counters collect byte-size estimates: passthrough streams add frame sizes through the
 * previewers, and transcoded streams get a bit-rate estimate when the content header is written,
 * so duration and output parameters must be set before then.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.IoUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Methods for building download access to media, i.e. as a media file that would play properly by itself.
 */
public abstract class MediaRequestBaseDownloadMp4ResponseBuilder extends MediaRequestBaseResponseBuilder {

    /**
     * Audio codec ordained by output type.
     */
    protected final Codec audioCodec;

    /**
     * Seconds of media to produce, as passed to setDuration; it drives the transcoded size
     * estimates.
     */
    protected double duration;
    protected VideoStreamMetadata videoMetadata;
    protected VideoCodecValues videoCodecValues;
    protected boolean videoPassthrough;
    protected byte[] videoCodecBytes;
    protected AudioOutputCodecValues audioCodecValues;
    protected byte[] audioCodecBytes;
    protected String audioStreamLabel;
    protected boolean audioPassthrough;
    /**
     * Running totals of expected stream payload in bytes; passthrough previewers add to them per
     * frame, and finalizeMdatSizeEstimates adds each transcoded estimate once.
     */
    protected AtomicLong estimatedVideoSize = new AtomicLong();
    protected AtomicLong estimatedAudioSize = new AtomicLong();

    /*
     * Input
     */

    public MediaRequestBaseDownloadMp4ResponseBuilder(Codec audioCodec) {
        this.audioCodec = audioCodec;
    }

    @Override
    public boolean wantVideo() {
        return true;
    }

    @Override
    public boolean wantAudio() {
        return true;
    }

    @Override
    public boolean allowRecycledCodecResources() {
        return false;
    }

    @Override
    public MediaRequestResponseBuilder.TimestampMode getFrameTimestampMode() {
        return MediaRequestResponseBuilder.TimestampMode.FROM_REQUEST_START;
    }

    @Override
    public void setVideoOutputParams(VideoCodecValues codecValues, boolean passthrough) {
        videoCodecValues = codecValues;
        videoPassthrough = passthrough;
    }

    @Override
    public void setVideoMeta(VideoStreamMetadata videoMetadata) {
        this.videoMetadata = videoMetadata;
    }

    @Override
    public void setVideoEncoderMeta(ByteBuffer encoderMeta) {
        // Only the first non-null metadata is kept; later calls, whether null or not, leave the
        // stored bytes unchanged.
        if (encoderMeta != null && videoCodecBytes == null) {
            videoCodecBytes = IoUtil.toByteArray(encoderMeta);
        }
    }

    @Override
    public Codec getVideoCodec() {
        return Codec.H264;
    }

    @Override
    public boolean getRequireDurationUpFront() {
        // The size estimates scale with duration, so it must be known before the header is
        // written.
        return true;
    }

    @Override
    public void setDuration(double start, double duration) {
        // The start offset is not needed; only the length feeds the estimates.
        this.duration = duration;
    }

    @Override
    public boolean supportsVideoPassthroughRotation() {
        return true;
    }

    @Override
    public boolean allowVideoPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues vcodecValues) {
        // video codecs (by db value) that may be passed through into the file
        switch (videoMetadata.codec.dbValue()) {
            case 2:
            case 11:
            case 19:
                return true;
            default:
                return false;
        }
    }

    @Override
    public Codec getAudioCodec() {
        return audioCodec;
    }

    @Override
    public void setAudioOutputParams(AudioOutputCodecValues audioCodecValues, AudioTranscodeTimingAdjustment audioTiming,
            boolean passthrough, String audioStreamMeta) {
        this.audioCodecValues = audioCodecValues;
        this.audioPassthrough = passthrough;
        this.audioStreamLabel = audioStreamMeta;
    }

    @Override
    public void setAudioEncoderMeta(ByteBuffer encoderMeta) {
        // As with video, the first non-null audio metadata wins.
        if (encoderMeta != null && audioCodecBytes == null) {
            audioCodecBytes = IoUtil.toByteArray(encoderMeta);
        }
    }

    @Override
    public boolean allowAudioPassthrough(AudioStreamMetadata audioMetadata, AudioOutputCodecValues acodecValues) {
        // audio codecs (by db value) that may be passed through into the file
        switch (audioMetadata.codec.dbValue()) {
            case 1:
            case 13:
            case 256:
                return true;
            default:
                return false;
        }
    }

    @Override
    public VideoFramePreviewer getVideoFramePreviewer() {
        if (videoPassthrough) {
            return new VideoFramePreviewer() {
                @Override
                public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                    // Frames shorter than four bytes add nothing; getInt advances the frame's
                    // position by four, so the size prefix is consumed from the buffer passed in.
                    if (frame.remaining() >= 4) {
                        // first 4 bytes of an input frame are its size.
                        estimatedVideoSize.addAndGet(frame.getInt());
                    }
                }

                @Override
                public void finished(double lastFrameTimeIncluded, String error, int flags) {
                }

                @Override
                public int getPreviewFlags() {
                    return 4194304;
                }
            };
        } else {
            // Transcoded video has no previewer; its size is estimated from the bit rate instead.
            return null;
        }
    }

    @Override
    public VideoFramePreviewer getAudioFramePreviewer() {
        if (audioPassthrough) {
            return new VideoFramePreviewer() {
                @Override
                public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                    if (frame.remaining() >= 4) {
                        // first 4 bytes of an input frame are its size.
                        estimatedAudioSize.addAndGet(frame.getInt());
                    }
                }

                @Override
                public void finished(double lastFrameTimeIncluded, String error, int flags) {
                }

                @Override
                public int getPreviewFlags() {
                    return 4194304;
                }
            };
        } else {
            return null;
        }
    }

    /*
     * Output
     */

    @Override
    protected void writeContentHeader() throws IOException {
        // The base class calls this right after the HTTP header, so output parameters and duration
        // must already be set.
        finalizeMdatSizeEstimates();
    }

    private void finalizeMdatSizeEstimates() {
        // Passthrough video was already counted frame by frame, so only transcoded video gets a
        // bit-rate estimate, read as H264 values to match getVideoCodec.
        if (!videoPassthrough && videoCodecValues != null) {
            VideoCodecValues.H264VideoCodecValues h264CodecValues = (VideoCodecValues.H264VideoCodecValues)videoCodecValues;
            // assume the encoder's target bit rate spread evenly over its output frame rate
            double avgBytesPerFrame = h264CodecValues.bitRateBits / (h264CodecValues.cfrFps * 8.0);
            // A source fps below 1, such as 0, falls back to 30; otherwise it is clamped to 2..40,
            // so 60 gives 40 and 1.5 gives 2.
            double fps = videoMetadata.fps < 1 ? 30 : Math.min(40, Math.max(2, videoMetadata.fps));
            // One extra second of slack is added: 2,000,000 bps at 25 cfr fps is 10,000 bytes per
            // frame, so 10 s at source fps 25 gives 11 * 25 * 10,000 = 2,750,000 bytes.
            estimatedVideoSize.addAndGet((long)((duration + 1) * fps * avgBytesPerFrame));
        }
        if (!audioPassthrough && audioCodecValues != null) {
            // Audio gets 0.1 s of slack: 128,000 bps over 10 s gives 128,000 * 10.1 / 8 = 161,600
            // bytes.
            estimatedAudioSize.addAndGet((long)(audioCodecValues.bitRate * (duration + 0.1) / 8));
        }
    }

}
