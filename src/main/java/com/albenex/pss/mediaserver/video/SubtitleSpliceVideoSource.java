/*
 * Presents two random-access sources as one: the first supplies metadata, frames and passthrough
 * data, and the second supplies only what the 0x1c flag bits ask for. Metadata reads run on both
 * sources and are merged once every callback has reported. Frame reads that need both go through a
 * CombinedFrameReader. It buffers frames from the first source until subtitle reads have covered
 * their display time. It then sends each frame, preceded by the matching subtitle frame whenever
 * that subtitle differs from the one last sent.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Combines independent subtitle and AV sources into one.
 */
public class SubtitleSpliceVideoSource implements RandomAccessVideoSource {
    /**
     * Number of subtitles kept before the current one when the list is pruned, so a later lookup
     * can still find a slightly older subtitle.
     */
    private static final int MAX_SUBTITLE_BACKTRACK = 10;

    private RandomAccessVideoSource avSource;
    private RandomAccessVideoSource subtitleSource;

    /**
     * Both sources are required; they are kept for the object's lifetime and closed together by
     * close().
     */
    public SubtitleSpliceVideoSource(RandomAccessVideoSource avSource, RandomAccessVideoSource subtitleSource) {
        assert avSource != null;
        assert subtitleSource != null;
        this.avSource = avSource;
        this.subtitleSource = subtitleSource;
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        // The combiner starts both reads from its constructor and reports through vmr, so nothing
        // needs to be kept here.
        new MetadataCombiner(flags, vmr, metrics);
    }

    /**
     * Counts outstanding metadata callbacks and merges the results when the count reaches zero.
     */
    private class MetadataCombiner {
        /**
         * The constructor's own finishedOne() releases this extra count, so a callback that fires
         * synchronously inside readMetadata cannot trigger the merge before the subtitle read has
         * been registered.
         */
        int remaining = 1; // One extra because of sync block start.
        VideoSourceMetadataReceiver vmr;
        VideoSourceMetadata videoMetadata;
        VideoSourceMetadata subtitleMetadata;
        String error;
        int resultFlags;

        MetadataCombiner(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
            this.vmr = vmr;
            this.resultFlags = flags;
            // Bits in 0x1c go only to the subtitle source; everything else goes to the AV source.
            int avFlags = flags & ~0x1c;
            int subFlags = flags & 0x1c;

            // The lock is reentrant, so synchronous callbacks on this thread proceed, while
            // callbacks on other threads wait until both reads are registered.
            synchronized (this) {
                remaining++;
                avSource.readMetadata(avFlags, (meta, error, rflags) -> {
                    videoMetadata = meta;
                    if ( this.error == null ) {
                        this.error = error;
                    }
                    finishedOne();
                }, metrics);

                // With no subtitle bits requested, the subtitle source is never asked and
                // subtitleMetadata stays null.
                if ( subFlags != 0 ) {
                    remaining++;
                    subtitleSource.readMetadata(subFlags, (meta, error, rflags) -> {
                        subtitleMetadata = meta;
                        if ( this.error == null ) {
                            this.error = error;
                        }
                        finishedOne();
                    }, metrics);
                }
                // Drops the extra count from the field initialiser. For example, with both reads
                // the count goes 1, 2, 3, and the merge runs on the third decrement, whichever
                // comes last.
                finishedOne();
            }
        }

        void finishedOne() {
            synchronized (this) {
                if ( --remaining == 0 ) {
                    // The first non-null error from either callback is the one reported, together
                    // with the caller's original flags rather than either source's result flags.
                    VideoSourceMetadata metadata = (videoMetadata != null ? videoMetadata.edit() : VideoSourceMetadata.build())
                            .subtitle(subtitleMetadata != null ? subtitleMetadata.subtitle : null)
                            .parsedTimecodeTrack(subtitleMetadata != null ? subtitleMetadata.timecodeTrack : null)
                            .formatInfo(null)
                            .toMeta();
                    vmr.receiveMeta(metadata, error, resultFlags);
                }
            }
        }
    }

    @Override
    public void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        // No subtitle bits: plain AV read. Subtitle bits but none of 0x23: subtitle-only read.
        // Otherwise both sources are read and spliced.
        if ( (flags & 0x1c) == 0 ) {
            avSource.readFrames(startTime, duration, clipStart, clipEnd, flags, maxFps, vfr, flowControl, metrics);
        } else if ( (flags & 0x23) == 0 ) {
            // No AV data requested, so just get subtitles.
            subtitleSource.readFrames(startTime, duration, clipStart, clipEnd, flags, maxFps, vfr, flowControl, metrics);
        } else {
            // Need both AV frames and subtitles.
            new CombinedFrameReader(startTime, duration, clipStart, clipEnd, flags, maxFps, vfr, flowControl, metrics).start();
        }
    }

    @Override
    public void close() {
        // Both sources are closed whichever kind of read was used.
        avSource.close();
        subtitleSource.close();
    }


    @Override
    public void readPassthroughManifestPeriods(RandomAccessVideoSource.ManifestPeriodsReceiver receiver, Metrics metrics) {
        // Passthrough manifests come only from the AV source.
        avSource.readPassthroughManifestPeriods(receiver, metrics);
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        return avSource.getDashPassthroughSegmentStream(filename, isVideo);
    }

    /**
     * All mutable state here is touched only while holding mutex, because AV and subtitle
     * callbacks can arrive on different threads.
     */
    private class CombinedFrameReader {
        Object mutex = new Object();
        double startTime, duration, clipStart, clipEnd;
        int flags, maxFps;
        VideoFrameReceiver vfr;
        /**
         * subFlowControl is a separate window of 50 for the subtitle reads, opened as the
         * subtitles are looked up in discardOlderSubtitles.
         */
        ReadFrameFlowControl flowControl, subFlowControl;
        boolean subtitleReading;
        ArrayDeque<AvFrame> avFrames = new ArrayDeque<>();
        boolean avFinished;
        double avLastFrameTimeIncluded;
        String avError;
        int avFinishedFlags;

        Subtitle lastSubtitle;
        ArrayList<Subtitle> subtitles = new ArrayList<>();
        int maxAckedIndex = -1;

        String subError;
        /**
         * Time up to which subtitles are known: -1 before any subtitle read has finished,
         * Double.MAX_VALUE after subtitle EOF.
         */
        double subFrameTime = -1;
        /**
         * Set once vfr.finished has been called; afterwards pushFrames does nothing, so the
         * receiver gets exactly one finish.
         */
        boolean responseFinished;
        Metrics metrics;

        public CombinedFrameReader(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
            this.startTime = startTime;
            this.duration = duration;
            this.clipStart = clipStart;
            this.clipEnd = clipEnd;
            this.flags = flags;
            this.maxFps = maxFps;
            this.vfr = vfr;
            this.flowControl = flowControl;
            this.subFlowControl = new ReadFrameFlowControl(50);
            this.metrics = metrics;
        }

        public void start() {
            // The AV read is started with the subtitle bits cleared; subtitles come from separate
            // reads started on demand.
            avSource.readFrames(startTime, duration, clipStart, clipEnd, flags & ~0x1c, maxFps, new VideoFrameReceiver() {
                @Override
                public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                    synchronized ( mutex ) {
                        // Frames with bit 0x10 never start the first subtitle read; they are later
                        // pushed without a subtitle.
                        if ( (flags & 0x10) == 0
                                && !subtitleReading && subFrameTime < 0 ) {
                            // Immediately start first subtitle read to detect issues at start of
                            // response
                            startSubtitleRead(frameDisplayTime);
                        }

                        // Queued even when subtitles are already available, so frames always leave
                        // in arrival order through pushFrames.
                        avFrames.add(new AvFrame(frameDisplayTime, frameDisplaySeq, frame, flags));
                        pushFrames();
                    }
                }

                @Override
                public void finished(double lastFrameTimeIncluded, String error, int flags) {
                    synchronized ( mutex ) {
                        avFinished = true;
                        avLastFrameTimeIncluded = lastFrameTimeIncluded;
                        avError = error;
                        avFinishedFlags = flags;
                        pushFrames();
                    }
                }
            }, flowControl, metrics);
        }

        private void startSubtitleRead(double firstFrameTime) {
            subtitleReading = true;
            // Bit 0x100 is added to every subtitle read. The subtitle read passes maxFps 0, and
            // its duration and end time are computed below.
            int readFlags = (flags & 0x1c) | 0x100;
            double readStart, readDuration;

            if ( subFrameTime < 0 ) {
                // First subtitle read. Get the subtitle immediately preceding the video.
                readStart = Math.max(0, firstFrameTime - 100/1000.0);
                readDuration = duration;
                // Read a few extra seconds for these modes.
                if ( (flags & 0x60000) != 0 ) {
                    // Adds 4 seconds. For example, firstFrameTime 5.0 with duration 10 reads from
                    // 4.9 for 14 seconds when any 0x60000 bit is set.
                    readDuration += 2*2;
                }
            } else {
                // Start around where we left off (with small offset because sometimes the timecode
                // track is fuzzily the same), and read until buffered AV frame times (or a little in
                // future).
                readStart = subFrameTime + 1/100.0;
                double lastFrameTime = Math.max(subFrameTime,
                        avFrames.stream().mapToDouble(f -> f.frameDisplayTime).max().orElse(subFrameTime));
                // Example: subFrameTime 10.0 and newest buffered frame 12.3 give readStart 10.01
                // and duration max(2, 12.3 - 10.01 + 0.5) = 2.79.
                readDuration = Math.max(2, lastFrameTime - readStart + 1/2.0);
            }
            double subReadEnd = readStart + readDuration;

            subtitleSource.readFrames(readStart, readDuration, clipStart, clipEnd, readFlags, 0, new VideoFrameReceiver() {
                @Override
                public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                    synchronized ( mutex ) {
                        // Drops subtitles at or before the known time, such as overlap from the
                        // previous read, so the list stays strictly ascending for the binary
                        // search.
                        if ( frameDisplayTime > subFrameTime ) {
                            subtitles.add(new Subtitle(frameDisplayTime, frame));
                            subFrameTime = frameDisplayTime;
                            pushFrames();
                        }
                    }
                }

                @Override
                public void finished(double lastFrameTimeIncluded, String error, int flags) {
                    synchronized ( mutex ) {
                        if ( (flags & 0x100) != 0 ) {
                            // EOF, so that means there aren't more subtitle frames pending after this.
                            subFrameTime = Double.MAX_VALUE;
                        } else {
                            // A read that returned no subtitle near its end still counts as
                            // covering up to subReadEnd. Without this, pushFrames would keep
                            // restarting reads at the same point.
                            subFrameTime = Math.max(subReadEnd, Math.max(lastFrameTimeIncluded, subFrameTime));
                        }
                        subError = error;
                        subtitleReading = false;
                        pushFrames();
                    }
                }
            }, subFlowControl, metrics);
        }

        /**
         * Sends buffered AV frames while subtitles cover their time, starts or acknowledges
         * subtitle reads when they don't, and finishes the response on error or at AV end.
         */
        private void pushFrames() {
            if ( responseFinished ) {
                return;
            }

            while ( !avFrames.isEmpty() ) {
                if ( (avFrames.peek().flags & 0x10) != 0 ) {
                    // These frames bypass the subtitle wait and are sent with no subtitle.
                    avFrames.poll().push(null);
                    continue;
                }

                if ( avFrames.peek().frameDisplayTime > subFrameTime ) {
                    // Waiting for subtitles for next frame display time.
                    if ( subtitleReading ) {
                        // Ack the subtitles so the running subtitle read can continue.
                        discardOlderSubtitles(subtitles.size() - 1);
                        return;
                    }
                    if ( subError != null || avError != null ) {
                        // On error, the loop exits, remaining frames are dropped, and the checks
                        // below finish the response.
                        break;
                    }

                    // The previous subtitle read ended before this frame's time, so start another one.
                    if ( subFrameTime < Double.MAX_VALUE ) {
                        // The argument is used only for a first read; later reads start from
                        // subFrameTime.
                        startSubtitleRead(0);
                        return;
                    }
                }

                AvFrame frame = avFrames.poll();
                // Reached when the frame is covered, or after subtitle EOF, where the newest
                // subtitle keeps applying.
                Subtitle subtitle = findSubtitle(frame.frameDisplayTime);
                frame.push(subtitle);
            }

            // Figure out what to do if we have an error/EOS.
            if ( avError != null ) {
                // Give up on everything if there's an AV error.
                responseFinished = true;
                vfr.finished(avLastFrameTimeIncluded, avError, avFinishedFlags);
            } else if ( subError != null ) {
                // Give up on everything if there's a subtitle error.
                responseFinished = true;
                // The message is prefixed to mark it as a subtitle failure, and only the 0x3 bits
                // of the request flags are passed on.
                vfr.finished(avLastFrameTimeIncluded, "subtitles "+subError, flags & 3);
            } else if ( avFinished && avFrames.isEmpty() ) {
                responseFinished = true;
                vfr.finished(avLastFrameTimeIncluded, avError, avFinishedFlags);
            }
        }

        private Subtitle findSubtitle(double frameDisplayTime) {
            // Binary search for the closest preceding subtitle.
            int index = Collections.binarySearch(subtitles, frameDisplayTime);
            // Finds the latest subtitle at or before the time. For subtitles at 1.0, 4.0 and 7.0,
            // time 5.0 gives insertion point 2 and index 1, the 4.0 entry; time 0.5 gives index -1
            // and null.
            if ( index < 0 ) {
                // Not found, return the immediately preceding or null.
                index = -(index + 1) - 1;
                if ( index < 0 ) {
                    return null;
                }
            } else if ( index >= subtitles.size() ) {
                if ( subtitles.isEmpty() ) {
                    return null;
                }
                index--;
            }

            index = discardOlderSubtitles(index);
            return subtitles.get(index);
        }

        /**
         * Opens the subtitle window by the number of newly reached entries and prunes old ones.
         * The returned index is shifted to match the pruned list.
         */
        private int discardOlderSubtitles(int index) {
            // Report this frame as seen and make room for more results if necessary.
            if ( index >= maxAckedIndex ) {
                // Example: maxAckedIndex -1 and index 3 allow 4 more subtitle reads.
                subFlowControl.allowReads(index - maxAckedIndex);
                maxAckedIndex = index;
            }

            if ( index > 15 ) {
                // Example: index 18 deletes 8 entries, leaving index 10 with 10 older subtitles
                // before it.
                int numToDelete = index - MAX_SUBTITLE_BACKTRACK;
                subtitles.subList(0, numToDelete).clear();
                index -= numToDelete;
                maxAckedIndex -= numToDelete;
            }
            return index;
        }

        private class AvFrame {
            double frameDisplayTime;
            int frameDisplaySeq;
            ByteBuffer frame;
            int flags;

            public AvFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                this.frameDisplayTime = frameDisplayTime;
                this.frameDisplaySeq = frameDisplaySeq;
                this.frame = frame;
                this.flags = flags;
            }

            public void push(Subtitle subtitle) {
                if ( subtitle != null && subtitle != lastSubtitle ) {
                    lastSubtitle = subtitle;
                    // The extra subtitle frame uses up one read of the AV flow control.
                    flowControl.stealReads(1);
                    // The subtitle frame is sent first with flags 4 and as a duplicate, so the
                    // receiver's reads don't move the stored buffer's position; one AV
                    // flow-control read is taken for it.
                    vfr.receiveFrame(frameDisplayTime, frameDisplaySeq, subtitle.frame.duplicate(), 4);
                }

                // Always send out the AV frame as well.
                vfr.receiveFrame(frameDisplayTime, frameDisplaySeq, frame, flags);
            }
        }

    }

    /**
     * Compares against a bare time so Collections.binarySearch can search the list by display
     * time.
     */
    private static class Subtitle implements Comparable<Double> {
        double frameDisplayTime;
        ByteBuffer frame;

        public Subtitle(double frameDisplayTime, ByteBuffer frame) {
            this.frameDisplayTime = frameDisplayTime;
            this.frame = frame;
        }

        @Override
        public int compareTo(Double o) {
            return Double.compare(frameDisplayTime, o);
        }
    }
}
