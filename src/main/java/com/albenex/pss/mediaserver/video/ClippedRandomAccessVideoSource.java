/*
 * Presents a time span of another source as a source of its own, with every time shifted by the
 * offset. Reads and metadata are forwarded with times moved into the wrapped source's timeline,
 * and frame times are moved back. Closing the clip closes the wrapped source.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;

import java.nio.ByteBuffer;

/**
 * A part of another source: from offset for duration seconds, with times measured from the
 * start of the part.
 */
public class ClippedRandomAccessVideoSource implements RandomAccessVideoSource {

    private final RandomAccessVideoSource source;
    private final double offset;
    private final double duration;

    private ClippedRandomAccessVideoSource(RandomAccessVideoSource source, double offset, double duration) {
        this.source = source;
        this.offset = offset;
        this.duration = duration;
    }

    /**
     * The part of source from offset lasting duration seconds; source itself when offset is 0 and
     * the duration is not limited (not positive or infinite).
     */
    public static RandomAccessVideoSource clip(RandomAccessVideoSource source, double offset, double duration) {
        // NaN counts as unlimited too; an unlimited clip with a nonzero offset uses
        // Double.MAX_VALUE as its duration, so its end never limits a read.
        boolean unlimited = duration <= 0 || Double.isInfinite(duration) || Double.isNaN(duration);
        if (offset == 0 && unlimited) {
            return source;
        }
        return new ClippedRandomAccessVideoSource(source, offset, unlimited ? Double.MAX_VALUE : duration);
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        source.readMetadata(flags, (metadata, error, metaFlags) -> {
            // Null metadata, such as comes with an error, is passed on as null instead of being
            // clipped.
            vmr.receiveMeta(metadata == null ? null : metadata.clipped(offset, duration), error, metaFlags);
        }, metrics);
    }

    @Override
    public void readFrames(double startTime, double readDuration, double clipStart, double clipEnd, int flags, int maxFps,
            VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        double end = offset + duration;
        // Example with offset 10 and duration 5: a read from 2 becomes a read from 12, and clip
        // bounds 0 to 5 become 10 to 15, since the bounds are held inside [offset, offset +
        // duration].
        source.readFrames(startTime + offset, readDuration, Math.max(offset, clipStart + offset), Math.min(end, clipEnd + offset),
                flags, maxFps, new VideoFrameReceiver() {
                    @Override
                    public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int frameFlags) {
                        // Frame times come back in the wrapped source's timeline, so the offset is
                        // subtracted: a frame at 12.4 is reported at 2.4.
                        vfr.receiveFrame(frameDisplayTime - offset, frameDisplaySeq, frame, frameFlags);
                    }

                    @Override
                    public void finished(double lastFrameTimeIncluded, String error, int finishFlags) {
                        vfr.finished(lastFrameTimeIncluded - offset, error, finishFlags);
                    }
                }, flowControl, metrics);
    }

    /**
     * A clipped source cannot be played from the stored segments.
     */
    @Override
    public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
        receiver.gotManifestPeriods(null, null);
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        return source.getDashPassthroughSegmentStream(filename, isVideo);
    }

    @Override
    public void close() {
        // Closing the clip also closes the wrapped source.
        source.close();
    }
}
