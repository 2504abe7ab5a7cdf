/*
 * Shifts every time of the wrapped source by padStart and reports the padding at both ends through
 * metadata. Reads are moved into the source's timeline and frame times are moved back. A read that
 * lies entirely in the start padding finishes at once without reaching the source.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;

import java.nio.ByteBuffer;

/**
 * Another source with empty time added before (padStart seconds) and after (padEnd seconds) it;
 * times are measured from the start of the padding.
 */
public class PaddedRandomAccessVideoSource implements RandomAccessVideoSource {

    private final RandomAccessVideoSource source;
    private final double padStart;
    private final double padEnd;

    public PaddedRandomAccessVideoSource(RandomAccessVideoSource source, double padStart, double padEnd) {
        this.source = source;
        // Negative padding is clamped to zero.
        this.padStart = Math.max(0, padStart);
        this.padEnd = Math.max(0, padEnd);
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        source.readMetadata(flags, (metadata, error, metaFlags) -> {
            vmr.receiveMeta(metadata == null ? null : metadata.withPadding(padStart, padEnd), error, metaFlags);
        }, metrics);
    }

    @Override
    public void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps,
            VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        // Example with padStart 2: a read from 1 for 3 seconds becomes a source read from 0 for 2
        // seconds, and its frames are reported from 2 onward.
        double sourceStart = startTime - padStart;
        double sourceDuration = duration;
        // the part of the read inside the start padding has no frames
        if (sourceStart < 0) {
            sourceDuration += sourceStart;
            sourceStart = 0;
        }
        if (sourceDuration <= 0) {
            // A read from 0 for 1.5 seconds with padStart 2 ends here; it reports its own start
            // time and only the low two bits of the request flags.
            vfr.finished(startTime, null, flags & 3);
            return;
        }
        // padEnd does not change reads; it only affects the metadata.
        source.readFrames(sourceStart, sourceDuration, Math.max(0, clipStart - padStart), clipEnd - padStart, flags, maxFps,
                new VideoFrameReceiver() {
                    @Override
                    public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int frameFlags) {
                        vfr.receiveFrame(frameDisplayTime + padStart, frameDisplaySeq, frame, frameFlags);
                    }

                    @Override
                    public void finished(double lastFrameTimeIncluded, String error, int finishFlags) {
                        vfr.finished(lastFrameTimeIncluded + padStart, error, finishFlags);
                    }
                }, flowControl, metrics);
    }

    /**
     * A padded source cannot be played from the stored segments.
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
        // Closing the padded source also closes the wrapped one.
        source.close();
    }
}
