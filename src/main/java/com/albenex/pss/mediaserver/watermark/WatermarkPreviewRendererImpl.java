/*
 * Renders a preview of text watermarks over a JPEG by running the image through a one-frame video
 * codec pipeline. Metadata read from the image drives two things: a redaction command string, in
 * which each watermark is a text shape, and codec settings that make the encoder output JPEG. The
 * frame is pushed through decode and encode while the calling thread waits on
 * CodecPipelineAwaiter. That listener's lock and condition carry the encoded bytes, or an error,
 * back from the pipeline callbacks.
 */
package com.albenex.pss.mediaserver.watermark;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.avstream.StaticImageWithMetadata;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.AnnotationConfigIterator;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.CodecPipelineListener;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.VideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.manager.export.RedactFilterFrameCommand;
import com.albenex.pss.manager.export.RedactFilterKeyFrame;
import com.albenex.pss.manager.export.RedactFilterShape;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class WatermarkPreviewRendererImpl implements WatermarkPreviewRenderer {
    /**
     * Upper bound on the wait for the pipeline to deliver the encoded frame.
     */
    private static final int DEFAULT_WAIT_TIME = 3; // seconds
    private static final Log LOG = Log.makeLog();

    private final WatermarkRedactionBuilder redactionBuilder;
    private final CodecManager codecManager;

    public WatermarkPreviewRendererImpl(WatermarkRedactionBuilder redactionBuilder, CodecManager codecManager) {
        this.redactionBuilder = redactionBuilder;
        this.codecManager = codecManager;
    }

    /**
     * Renders watermark preview.
     *
     * @param image a JPEG image to use as the preview.
     *
     * @return a JPEG image showing how a {@code watermark} renders over {@code image}.
     */
    @Override
    public byte[] render(List<Watermark> watermarks, byte[] image, int maxDimension, PlayQuality quality) throws InterruptedException, WatermarkException, TimeoutException {
        // Metadata read from the JPEG itself supplies the frame size for the redaction command and
        // the input for the decode path.
        var videoStreamMetadata = getVideoStreamMetadata(image);

        var ffi = FilterFrameInfo.create(0);
        // The watermarks reach the pipeline only through this redact string on the frame info sent
        // with the frame.
        ffi.redact = buildRedactCommandString(watermarks, videoStreamMetadata);

        // Creating the awaiter locks it on this thread. Closing it at the end of the block
        // releases that lock on every exit path, including the throws below.
        try (var codecPipelineAwaiter = new CodecPipelineAwaiter()) {

            var codecPipeline = new VideoCodecPipeline(codecPipelineAwaiter,
                codecManager,
                getVideoCodecValues(videoStreamMetadata, maxDimension, quality),
                true,
                true,
                false);

            // The encoder is set up and a decode path chosen before the single frame is submitted.
            codecPipeline.setupEncoder();
            codecPipeline.selectDecodePath(codecPipeline.createDecodePath(videoStreamMetadata));

            // The current wall-clock time in milliseconds is used as the frame timestamp.
            codecPipeline.processFrame(new Date().getTime(), ByteBuffer.wrap(image), ffi, null);

            // await releases the lock while waiting, which lets a callback thread blocked on that
            // lock store its result and signal. It returns false when three seconds pass with no
            // signal.
            if (codecPipelineAwaiter.await(DEFAULT_WAIT_TIME)) {
                final byte[] data = codecPipelineAwaiter.getData();
                // Encoded bytes take priority over any error. When a signal arrives with neither
                // data nor error, control falls through to the timeout exception too.
                if (data != null) {
                    return data;
                } else {
                     String error = codecPipelineAwaiter.getError();
                     if (error != null) {
                        throw new WatermarkException("Failed to transcode watermark data: " + error);
                     }
                }
            }

            throw new TimeoutException("Timeout occurred while transcoding watermark data");
        }
    }

    private static VideoCodecValues getVideoCodecValues(VideoStreamMetadata videoStreamMetadata, int maxDimension, PlayQuality quality) {
        // Fixes the output to JPEG, with an identity transform, no crop and a frame rate of 25.0;
        // size and quality limits come from the caller.
        return VideoCodecValues.compute(videoStreamMetadata,
            false,
            new VideoCropAndTransform(SimpleTransformMatrix.IDENT, null),
            getClientCodecParams(maxDimension, quality),
            25.0,
            Codec.JPEG);
    }

    private static ClientCodecParams getClientCodecParams(int maxDimension, PlayQuality quality) {
        // Square pixels, a short GOP and the "preview" agent string are set for every preview;
        // only quality and maximum dimension vary per call.
        return new ClientCodecParams.Builder()
            .setQuality(quality)
            .setMaxDimension(maxDimension)
            .setForceSquarePixels(true)
            .setAgentString("preview")
            .setShortGop(true)
            .build();
    }

    private static VideoStreamMetadata getVideoStreamMetadata(byte[] image) {
        // Wraps the metadata extracted from the JPEG bytes as video stream metadata, so the
        // pipeline can treat the still image as a stream.
        return new RtspVideoStreamMetadata(StaticImageWithMetadata.getMetadataForJpeg(image, null), 1000, null);
    }

    private String buildRedactCommandString(List<Watermark> watermarks, VideoStreamMetadata metadata) {
        // A single video-redaction annotation gives the iterator a configuration to read at time
        // 0.0. The iterator supplies the zoom factor and then fills the command through
        // getVideoRedactions before the watermarks are added.
        var annotation = new AnnotationConfig.Annotation();
        annotation.type = AnnotationConfig.AnnotationType.VIDEO_REDACTION;
        var annotationConfig = new AnnotationConfig();
        annotationConfig.annotations = new AnnotationConfig.Annotation[]{annotation};
        var iterator = new AnnotationConfigIterator(annotationConfig, 0.0);

        // Built with an identity transform and the image's safe frame size; the command's display
        // size then serves as the bounds for each watermark.
        var cmd = new RedactFilterFrameCommand(new VideoCropAndTransform(SimpleTransformMatrix.IDENT, null), metadata.getSafeFrameSize(), null, iterator.getZoomFactor());
        iterator.getVideoRedactions(cmd);
        var keyFrame = new RedactFilterKeyFrame();
        // One keyframe, with the default frame points from (0.01, 0.01) to (0.99, 0.98), is shared
        // by every watermark.
        keyFrame.points = WatermarkHelper.getDefaultWatermarkFramePoints();

        // Each watermark becomes one TEXT shape, sized by the redaction builder against the
        // display size, with the same keyframe passed for both keyframe arguments.
        watermarks.stream()
            .map(watermark -> redactionBuilder.build(watermark, cmd.getDisplaySize()))
            .forEach(redaction -> cmd.addRedaction(
                RedactFilterShape.TEXT,
                redaction,
                keyFrame,
                keyFrame,
                0.0,
                false));

        return cmd.toRedactCommandArgs(true);
    }

    /**
     * Listener that hands the pipeline's result back to the thread in render. The constructor
     * takes the lock on the creating thread. A callback arriving from another thread before await
     * therefore blocks until await releases the lock, so its signal is not lost. Each result
     * callback locks, stores data or error, signals and unlocks, and close releases the creator's
     * hold.
     */
    private static class CodecPipelineAwaiter implements CodecPipelineListener, AutoCloseable {
        private final ReentrantLock lock = new ReentrantLock();
        private final Condition condition = lock.newCondition();
        private byte[] data;
        private String error;

        CodecPipelineAwaiter() {
            lock.lock();
        }

        @Override
        public void setError(int httpErrorCode, String error) {
            lock.lock();
            this.error = error;
            signal();
        }

        @Override
        public void beforeWriteProcessedFrame(boolean isAudio, DataWrittenListener beforeDataWritten) {
            LOG.trace("Called beforeWriteProcessedFrame on CodecPipelineAwaiter");
        }

        // This is the processed frame so we need it
        @Override
        public void handleProcessedFrame(ByteBuffer processedFrame, FrameFlags flags, double srcTimestamp, int frameSeqNo, DataWrittenListener onDataWritten) {
            LOG.trace("Called handleProcessedFrame on CodecPipelineAwaiter");
            lock.lock();
            // Stores the buffer's whole backing array as the result, regardless of the buffer's
            // position or limit.
            data = processedFrame.array();
            signal();
        }

        @Override
        public void handleLastDecodeFrameComplete(boolean isAudio) {
            LOG.trace("Called handleLastDecodeFrameComplete on CodecPipelineAwaiter");
        }

        @Override
        public void encoderReady(boolean isAudio) {
            LOG.trace("Called encoderReady on CodecPipelineAwaiter");
        }

        @Override
        public void close() {
            lock.unlock();
        }

        public boolean await(int seconds) throws InterruptedException {
            // Returns false on timeout. It must run on the thread holding the lock, which is the
            // one that constructed this object.
            return condition.await(seconds, TimeUnit.SECONDS);
        }

        public byte[] getData() {
            return data;
        }

        public String getError() {
            return error;
        }

        /**
         * Releases the lock taken by the calling callback even if signalling throws.
         */
        private void signal() {
            try {
                condition.signal();
            } finally {
                lock.unlock();
            }
        }
    }
}
