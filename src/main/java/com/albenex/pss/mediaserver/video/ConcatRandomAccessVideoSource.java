/*
 * Plays a list of sources end to end on one timeline, where each source starts at the running sum
 * of the durations before it. A read begins in the source that holds the start time. Each source's
 * finished callback starts the read of the next one, so only one source is read at a time and
 * frames arrive in timeline order. Times are converted to and from each source's local timeline
 * using its start, and closing closes every source.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Several sources played one after another; source i starts at the sum of the durations before
 * it. Metadata comes from the first source, with the total duration.
 */
public class ConcatRandomAccessVideoSource implements RandomAccessVideoSource {

    private final List<RandomAccessVideoSource> sources;
    private final List<Double> durations;
    private final double[] starts;
    private final double totalDuration;

    public ConcatRandomAccessVideoSource(List<RandomAccessVideoSource> sources, List<Double> durations) {
        if (sources.size() != durations.size()) {
            throw new IllegalArgumentException("Each source needs a duration");
        }
        // The lists are copied so that later changes by the caller cannot shift the precomputed
        // starts.
        this.sources = new ArrayList<>(sources);
        this.durations = new ArrayList<>(durations);
        this.starts = new double[sources.size()];
        double t = 0;
        for (int i = 0; i < sources.size(); i++) {
            // Durations 4, 6 and 5 give starts 0, 4 and 10 and a total of 15.
            starts[i] = t;
            t += durations.get(i);
        }
        this.totalDuration = t;
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        if (sources.isEmpty()) {
            vmr.receiveMeta(VideoSourceMetadata.none(), null, 0);
            return;
        }
        sources.get(0).readMetadata(flags, (metadata, error, metaFlags) -> {
            vmr.receiveMeta(metadata == null ? null : metadata.edit().duration(totalDuration).toMeta(), error, metaFlags);
        }, metrics);
    }

    @Override
    public void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps,
            VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        double end = Math.min(startTime + duration, Math.min(clipEnd, totalDuration));
        int first = 0;
        // Picks the last source starting at or before startTime: with starts 0, 4 and 10, a start
        // of 7 picks source 1; a start before 0 picks the first source and one past the end picks
        // the last.
        while (first < sources.size() - 1 && starts[first + 1] <= startTime) {
            first++;
        }
        readFrom(first, startTime, end, clipStart, clipEnd, flags, maxFps, vfr, flowControl, metrics);
    }

    /**
     * Reads the part of source i inside the window, then goes on with the next source once it has
     * finished without error.
     */
    private void readFrom(int i, double startTime, double end, double clipStart, double clipEnd, int flags, int maxFps,
            VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        if (i >= sources.size() || startTime >= end) {
            // The window is done or the sources are exhausted; the 0x100 bit is set only when
            // every source has been passed.
            vfr.finished(Math.min(end, totalDuration), null, (flags & 3) | (i >= sources.size() ? 0x100 : 0));
            return;
        }
        double base = starts[i];
        double sourceEnd = base + durations.get(i);
        double localStart = Math.max(0, startTime - base);
        // With base 4, sourceEnd 10, startTime 7 and end 12, the local read runs from 3 for 3
        // seconds, and the remaining 2 seconds come from the next source.
        double localDuration = Math.min(end, sourceEnd) - base - localStart;
        sources.get(i).readFrames(localStart, localDuration, Math.max(0, clipStart - base), Math.min(durations.get(i), clipEnd - base),
                flags, maxFps, new VideoFrameReceiver() {
                    @Override
                    public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int frameFlags) {
                        // only the last source may report the end of file
                        int f = i < sources.size() - 1 ? frameFlags & ~0x100 : frameFlags;
                        vfr.receiveFrame(frameDisplayTime + base, frameDisplaySeq, frame, f);
                    }

                    @Override
                    public void finished(double lastFrameTimeIncluded, String error, int finishFlags) {
                        // The chain stops on an error, when the window ends inside this source, or
                        // at the last source; otherwise the next source is read from this source's
                        // end.
                        if (error != null || sourceEnd >= end || i == sources.size() - 1) {
                            vfr.finished(lastFrameTimeIncluded + base, error, finishFlags);
                        } else {
                            readFrom(i + 1, sourceEnd, end, clipStart, clipEnd, flags, maxFps, vfr, flowControl, metrics);
                        }
                    }
                }, flowControl, metrics);
    }

    /**
     * Concatenated sources are not played from stored segments.
     */
    @Override
    public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
        receiver.gotManifestPeriods(null, null);
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        return sources.isEmpty() ? null : sources.get(0).getDashPassthroughSegmentStream(filename, isVideo);
    }

    @Override
    public void close() {
        for (RandomAccessVideoSource s : sources) {
            s.close();
        }
    }
}
