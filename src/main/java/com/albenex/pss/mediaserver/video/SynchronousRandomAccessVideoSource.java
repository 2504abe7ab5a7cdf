package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoFormatMediaInfo;
import com.albenex.pss.mediaserver.mediainfo.VideoSourceMediaInfo;
import com.albenex.pss.mediaserver.mediainfo.VideoSourceMediaInfoFactory;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Blocking wrapper around the asynchronous callbacks of a {@link RandomAccessVideoSource}.
 */
public class SynchronousRandomAccessVideoSource {
    private static final Log LOG = Log.makeLog();

    final RandomAccessVideoSource src;

    private final int frameReadTimeoutSeconds;

    /** Frame info including metadata (vs. VideoFrameReceiver callback params). */
    public static class FrameInfo {
        public final double displayTime;
        public final int displaySeq;
        public final ByteBuffer frame;
        public final int flags;

        public FrameInfo(double displayTime, int displaySeq, ByteBuffer frame, int flags) {
            this.displayTime = displayTime;
            this.displaySeq = displaySeq;
            this.frame = frame;
            this.flags = flags;
        }

        @Override
        public String toString() {
            return "FrameInfo [displayTime=" + displayTime + "]";
        }
    }

    /**
     * Synchronous iterator over video frames.
     */
    public interface FrameIterator {
        /** Waits for the next frame; returns null once all frames have been returned. */
        FrameInfo next() throws IOException, InterruptedException;

        /**
         * Returns true if EOF was reached and no more frames are available.
         */
        boolean getEof();

        /**
         * Returns true if BOF was reached and no more frames are available.
         */
        boolean getBof();

        /**
         * Returns the last frame time reported when the read finished, or -1 before that.
         */
        double getLastFrameTime();
    }

    /** Source metadata with access to media info. */
    public interface MetadataInfo {
        VideoSourceMetadata getMetadata();

        VideoStreamMetadata getVideoMetadata();

        SubtitleStreamMetadata getSubtitleMetadata();

        AudioStreamMetadata getAudioMetadata();

        VideoFormatMediaInfo getFormatMediaInfo();

        VideoSourceMediaInfo getMediaInfo(Double exactOffset) throws IOException, InterruptedException;

        default VideoSourceMediaInfo getMediaInfo() throws IOException, InterruptedException {
            return getMediaInfo(null);
        }

        double getDuration();
    }

    public SynchronousRandomAccessVideoSource(RandomAccessVideoSource src, int frameReadTimeoutSeconds) {
        this.src = src;
        this.frameReadTimeoutSeconds = frameReadTimeoutSeconds;
    }

    /**
     * Starts a frame read and returns an iterator over the received frames.
     *
     * <p>Note that frames received before a read error occurs are returned normally and then the
     * error appears when the corresponding next() call is made.</p>
     *
     * @param startTime seek start time
     * @param duration seek duration
     * @param clipStart clip range start time
     * @param clipEnd clip range end time
     * @param flags flags for media source
     * @param maxFps max frames per second to return from source
     * @param metrics metrics collector for source's reads
     */
    public FrameIterator readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps, Metrics metrics) {
        // Frame data is copied in any of the 0xd00000 modes.
        FrameIteratorImpl impl = new FrameIteratorImpl((flags & 0xd00000) != 0, frameReadTimeoutSeconds);
        src.readFrames(startTime, duration, clipStart, clipEnd, flags, maxFps, impl, impl.flowControl, metrics);
        return impl;
    }

    /** Reads source metadata. */
    public MetadataInfo readMetadata(int flags, Metrics metrics) throws IOException, InterruptedException {
        AtomicReference<MetadataInfo> infoHolder = new AtomicReference<>();
        AtomicReference<String> errorHolder = new AtomicReference<>();

        // The lock is taken before starting the read, so a callback on another thread blocks until
        // this thread is waiting. A synchronous callback on the same thread re-enters the lock and
        // sets the result before the wait check.
        synchronized (infoHolder) {
            src.readMetadata(flags, new VideoSourceMetadataReceiver() {
                @Override
                public void receiveMeta(VideoSourceMetadata metadata, String error, int flags) {
                    synchronized (infoHolder) {
                        if ( error != null ) {
                            errorHolder.set(error);
                        } else {
                            infoHolder.set(new MetadataInfo() {
                                @Override
                                public VideoSourceMetadata getMetadata() {
                                    return metadata;
                                }

                                @Override
                                public VideoStreamMetadata getVideoMetadata() {
                                    return metadata.video;
                                }

                                @Override
                                public SubtitleStreamMetadata getSubtitleMetadata() {
                                    return metadata.subtitle;
                                }

                                @Override
                                public AudioStreamMetadata getAudioMetadata() {
                                    return metadata.audio;
                                }

                                @Override
                                public VideoSourceMediaInfo getMediaInfo(Double exactOffset) throws IOException, InterruptedException {
                                    return VideoSourceMediaInfoFactory.syncCreateVideoSourceMediaInfo(src, exactOffset, metrics);
                                }

                                @Override
                                public VideoFormatMediaInfo getFormatMediaInfo() {
                                    return metadata.formatInfo;
                                }

                                @Override
                                public double getDuration() {
                                    return metadata.duration;
                                }});
                        }
                        // Wakes the waiter on error as well as on success. The wait condition
                        // checks both holders.
                        infoHolder.notifyAll();
                    }
                }
            }, metrics);
            doWhileConditionUntilTimeoutWithLogging(() -> infoHolder.get() == null && errorHolder.get() == null,
                    infoHolder, frameReadTimeoutSeconds, "metadata read",
                    "Failed to read metadata after " + frameReadTimeoutSeconds + "s");
            // An error takes precedence. A null return is not possible because the wait only ends
            // once one holder is set, or it throws on timeout.
            if ( errorHolder.get() != null ) {
                throw new IOException(errorHolder.get());
            }
            return infoHolder.get();
        }
    }

    private static class FrameIteratorImpl implements FrameIterator, VideoFrameReceiver {
        /**
         * Up to 20 frames may be delivered before the caller consumes any. Each frame consumed in
         * next() grants one more.
         */
        private final ReadFrameFlowControl flowControl = new ReadFrameFlowControl(20);
        private final ArrayDeque<FrameInfo> frames = new ArrayDeque<>();
        private final boolean cloneFrameData;
        private final int readTimeoutSeconds;

        private boolean allFramesReceived;
        private boolean bof, eof;
        private String error;
        private double lastFrameTimeIncluded = -1;

        public FrameIteratorImpl(boolean cloneFrameData, int readTimeoutSeconds) {
            this.cloneFrameData = cloneFrameData;
            this.readTimeoutSeconds = readTimeoutSeconds;
        }

        @Override
        public FrameInfo next() throws IOException, InterruptedException {
            synchronized (frames) {
                doWhileConditionUntilTimeoutWithLogging(() -> frames.isEmpty() && !allFramesReceived,
                        frames, readTimeoutSeconds, "frame read",
                        "Failed to read frame after " + readTimeoutSeconds + "s (" + flowControl + ")");
                FrameInfo result = frames.poll();
                if ( result != null ) {
                    // Request another frame for every frame we return.
                    flowControl.allowReads(1);
                } else if ( error != null ) {
                    // The error is raised only after all frames queued before it have been
                    // returned.
                    throw new IOException(error);
                }
                return result;
            }
        }

        @Override
        public boolean getEof() {
            synchronized (frames) {
                // EOF and BOF are reported only after the queue is drained, so a caller checking
                // between next() calls does not stop early.
                return frames.isEmpty() && eof;
            }
        }

        @Override
        public boolean getBof() {
            synchronized (frames) {
                return frames.isEmpty() && bof;
            }
        }

        @Override
        public double getLastFrameTime() {
            // Read without the lock. The value is set once in finished().
            return lastFrameTimeIncluded;
        }

        @Override
        public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
            synchronized (frames) {
                if ( cloneFrameData ) {
                    // Make a copy of the frame since the original may be reused concurrently.
                    frame = ByteBuffer.wrap(IoUtil.toByteArray(frame));
                }
                frames.add(new FrameInfo(frameDisplayTime, frameDisplaySeq, frame, flags));
                frames.notifyAll();
            }
        }

        @Override
        public void finished(double lastFrameTimeIncluded, String error, int flags) {
            synchronized (frames) {
                this.lastFrameTimeIncluded = lastFrameTimeIncluded;
                this.allFramesReceived = true;
                // 0x100 and 0x80 are the end and start markers reported by the source when it
                // finishes.
                this.eof = (flags & 0x100) != 0;
                this.bof = (flags & 0x80) != 0;
                this.error = error;
                frames.notifyAll();
            }
        }
    }

    /**
     * Must be called holding waitObject's monitor. Waits until loopCondition is false, throwing an
     * IOException with timeoutMessage once timeoutSeconds has passed. While waiting it logs "Slow
     * ..." every 120 s.
     */
    private static void doWhileConditionUntilTimeoutWithLogging(Supplier<Boolean> loopCondition,
            Object waitObject, int timeoutSeconds, String actionDescription, String timeoutMessage)
            throws IOException, InterruptedException {
        long start = System.nanoTime();
        // nanoTime deadlines are compared by subtraction, which stays correct even if the counter
        // wraps.
        long slowLogTimeout = start + 120_000_000_000L; // +120s
        // Multiplying by a long literal keeps the product from overflowing int. For example, 3000
        // s is 3e12 ns.
        long timeoutNanos = start + timeoutSeconds*1_000_000_000L;

        while (loopCondition.get()) {
            long now = System.nanoTime();
            long timeoutTimeToWait = timeoutNanos - now;
            if ( timeoutTimeToWait <= 0 ) {
                // Deadline passed while the condition still holds.
                throw new IOException(timeoutMessage);
            }

            long logTimeToWait = slowLogTimeout - now;
            if ( logTimeToWait <= 0 ) {
                LOG.info("Slow %s...", actionDescription);
                slowLogTimeout = now + 120_000_000_000L; // +120s
                logTimeToWait = slowLogTimeout - now;
            }

            long timeToWait = Math.min(logTimeToWait, timeoutTimeToWait);
            // Short wait; the loop re-checks the condition and both deadlines on every wake-up.
            waitObject.wait((timeToWait + 1_000_000_000L) / 1_000_000_000L);
        }
    }
}
