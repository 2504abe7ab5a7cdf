/*
 * Streams an in-memory MP4 or PSS video file as a live source, pacing each frame to the wall
 * clock. connect wraps the bytes in MemoryMediaServerStream, opens a file video source on it and
 * reads its metadata; when that arrives, startPlaying fixes a base time and starts one frame read
 * per track, and each frame is output through atTime when its display time comes. State is guarded
 * by the inherited mutex, and the identity of videoSource decides whether a pending callback still
 * applies: once the source is closed or replaced, later callbacks of the old one do nothing.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.mediaserver.video.PssFileVideoSource;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.util.Log;

import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * A stream that plays a video file held in memory (an MP4 or PSS file, told apart by its content)
 * once from the start, in real time, as a live source: the test client streams it as a device
 * would stream its camera. The stream is reported gone after the last frame.
 */
public class LocalVideoFileAvStream extends BaseSourceAvStream {

    private static final Log LOG = Log.makeLog();

    /** 90 kHz RTP video clock. */
    private static final int VIDEO_CLOCK = 90000;

    /** Size of the chunks a sequential read of the file is delivered in. */
    private static final int CHUNK_SIZE = 64 * 1024;

    private final ByteBuffer fileData;
    /**
     * The source now playing, or null when none; set by connect and cleared by closeStream or a
     * metadata error.
     */
    private RandomAccessVideoSource videoSource;
    /**
     * Wall-clock milliseconds at which display time zero plays; written by startPlaying before any
     * frame read starts.
     */
    private long basePlayTime;

    public LocalVideoFileAvStream(ScheduledExecutorService executor, CodecManager codecManager, String name, ByteBuffer fileData) {
        super(executor, codecManager, name, null);
        // A read-only view has its own position and limit, so reading here does not move the
        // caller's buffer, though the bytes are shared.
        this.fileData = fileData.asReadOnlyBuffer();
    }

    @Override
    public void close() {
        closeStream();
    }

    /**
     * The file is in memory, so there is always something to connect to.
     */
    @Override
    protected boolean isStreamAvailable() {
        return true;
    }

    @Override
    protected void connect() {
        RandomAccessVideoSource thisSource;
        synchronized (mutex) {
            // A second connect while a source exists does nothing, so at most one source reads the
            // file at a time.
            if (videoSource != null) {
                return;
            }
            MediaServerStream stream = new MemoryMediaServerStream(executor, name, fileData);
            videoSource = isMp4(fileData) ? new Mp4FileVideoSource(stream, null, null) : new PssFileVideoSource(stream, null);
            thisSource = videoSource;
        }
        // Read outside the mutex; the callback takes it again and compares thisSource with
        // videoSource, as the source may have been closed or replaced meanwhile.
        thisSource.readMetadata(67, (metadata, error, flags) -> {
            synchronized (mutex) {
                if (error != null) {
                    LOG.error("%s: Error reading video file meta: %s", name, error);
                    // Only the current source is torn down; a failure of one already replaced is
                    // just logged. The report runs on the executor, outside the mutex.
                    if (thisSource == videoSource) {
                        thisSource.close();
                        videoSource = null;
                        executor.execute(() -> reportStreamGone(error));
                    }
                    return;
                }
                if (metadata.video != null) {
                    videoMeta = new RtspVideoStreamMetadata(metadata.video, VIDEO_CLOCK, null);
                }
                if (metadata.audio != null) {
                    audioMeta = new RtspAudioStreamMetadata(metadata.audio, metadata.audio.sampleRate, null);
                }
                // Playback needs the stream still wanted, this source still current and at least
                // one track in the file; otherwise nothing plays.
                if (!shouldConnect() || thisSource != videoSource || (videoMeta == null && audioMeta == null)) {
                    LOG.info("%s: Not playing video file", name);
                    return;
                }
                outputMeta();
                startPlaying(thisSource, metadata);
            }
        }, null);
    }

    /** An MP4 file has a box of type "ftyp" first. */
    private static boolean isMp4(ByteBuffer data) {
        int p = data.position();
        return data.remaining() >= 8 && data.get(p + 4) == 'f' && data.get(p + 5) == 't' && data.get(p + 6) == 'y'
                && data.get(p + 7) == 'p';
    }

    /**
     * Runs the action when the play clock reaches time seconds, at once if that has passed, and
     * not at all once the source is no longer the one playing.
     */
    private void atTime(RandomAccessVideoSource playSource, double time, Runnable action) {
        // Computed before taking the mutex; e.g. with basePlayTime 500 ms ahead and a frame at 1.2
        // s, the delay is about 1700 ms. A late frame (delay zero or less) runs at once on the
        // calling thread.
        long delay = basePlayTime + (long) (time * 1000) - System.currentTimeMillis();
        synchronized (mutex) {
            if (playSource != videoSource) {
                return;
            }
            if (delay > 0) {
                executor.schedule(() -> {
                    synchronized (mutex) {
                        // Checked again when the task fires, since the source may have been closed
                        // during the wait; the action itself runs outside the mutex.
                        if (playSource != videoSource) {
                            return;
                        }
                    }
                    action.run();
                }, delay, TimeUnit.MILLISECONDS);
                return;
            }
        }
        action.run();
    }

    private void startPlaying(RandomAccessVideoSource thisSource, VideoSourceMetadata metadata) {
        double duration = metadata.duration;
        LOG.info("%s: start video file playback %s %s", name, videoMeta != null ? videoMeta.codec : "",
                audioMeta != null ? audioMeta.codec : "");
        // The first frame plays half a second from now.
        basePlayTime = System.currentTimeMillis() + 500;

        // Reads are limited to a window of frames in flight; each frame frees its slot once sent.
        ReadFrameFlowControl audioFlowControl = new ReadFrameFlowControl(40);
        ReadFrameFlowControl videoFlowControl = new ReadFrameFlowControl(20);
        VideoFrameReceiver listener = new VideoFrameReceiver() {
            @Override
            public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                // One receiver serves both reads: bit 0 of flags clear marks a video frame, set an
                // audio frame.
                if ((flags & 1) == 0) {
                    atTime(thisSource, frameDisplayTime, () -> {
                        // RTP video timestamp, e.g. a frame at 2.5 s gets 2.5 × 90000 = 225000;
                        // bit 0x40 marks a sync frame.
                        long timestamp = (long) (frameDisplayTime * VIDEO_CLOCK);
                        boolean sync = (flags & 0x40) != 0;
                        RtspFrameMeta meta = new RtspFrameMeta(sync, timestamp, () -> videoFlowControl.allowReads(1));
                        outputVideoFrame(meta, Unpooled.wrappedBuffer(frame), false);
                    });
                } else {
                    atTime(thisSource, frameDisplayTime, () -> {
                        // Audio is clocked at its own sample rate, e.g. 0.5 s at 48000 Hz gives
                        // 24000, and every audio frame is marked sync.
                        long timestamp = (long) (frameDisplayTime * audioMeta.sampleRate);
                        RtspFrameMeta meta = new RtspFrameMeta(true, timestamp, () -> audioFlowControl.allowReads(1));
                        outputAudioFrame(meta, Unpooled.wrappedBuffer(frame));
                    });
                }
            }

            @Override
            public void finished(double lastFrameTimeIncluded, String error, int flags) {
                // The end is reported 100 ms after the last frame's time, with the read's error,
                // "end of file" when flag 0x100 is set, or "unknown".
                atTime(thisSource, lastFrameTimeIncluded + 0.1,
                        () -> reportStreamGone(error != null ? error : (flags & 0x100) != 0 ? "end of file" : "unknown"));
            }
        };
        // Each track present gets its own read over the whole duration with its own flow control,
        // so video and audio are paced independently.
        if (videoMeta != null) {
            thisSource.readFrames(0, duration, 0, 3.1536E07, 258, 0, listener, videoFlowControl, null);
        }
        if (audioMeta != null) {
            thisSource.readFrames(0, duration, 0, 3.1536E07, 2049, 0, listener, audioFlowControl, null);
        }
    }

    @Override
    protected void receiveTimeout(int secsElapsed) {
        // Frames are timed from the file, so a gap is the file's own
    }

    @Override
    protected void stopIfRequired() {
        // Closing first makes pending frame and end actions find no current source, so only
        // "stopped" is reported.
        closeStream();
        super.reportStreamGone("stopped");
    }

    private void closeStream() {
        synchronized (mutex) {
            if (videoSource != null) {
                videoSource.close();
            }
            // Cleared even when already null, so any callback still holding the old source sees it
            // is no longer current.
            videoSource = null;
        }
    }

    /**
     * The file in memory as a media stream; reads are answered on the executor.
     */
    private static class MemoryMediaServerStream implements MediaServerStream {

        private final ScheduledExecutorService executor;
        private final String name;
        private final ByteBuffer data;
        private volatile boolean closed;

        MemoryMediaServerStream(ScheduledExecutorService executor, String name, ByteBuffer data) {
            this.executor = executor;
            this.name = name;
            // The slice starts at the buffer's position, so offsets here count from there and
            // capacity is the number of bytes that remained.
            this.data = data.slice();
        }

        @Override
        public String getHashKey() {
            return "memory:" + name + ":" + System.identityHashCode(data);
        }

        @Override
        public void streamSize(Consumer<Long> sizeReceiver, Metrics metrics) {
            // Answered on the executor, not inside the call.
            executor.execute(() -> sizeReceiver.accept((long) data.capacity()));
        }

        @Override
        public void streamRead(long startOffset, Long endOffset, StreamReadReceiver receiver, Metrics metrics) {
            // A null end means read to the end, and an end past the data is clamped: 0 to 10000 on
            // 4000 bytes reads 4000.
            long end = endOffset == null ? data.capacity() : Math.min(endOffset, data.capacity());
            executor.execute(() -> readChunk(startOffset, end, receiver));
        }

        /** Sends one chunk; the next is sent once the receiver acknowledges it. */
        private void readChunk(long offset, long end, StreamReadReceiver receiver) {
            // Closing stops a read at its next chunk with an error rather than a clean finish.
            if (closed) {
                receiver.finished(false, false, "stream closed");
                return;
            }
            if (offset >= end) {
                receiver.finished(true, false, null);
                return;
            }
            // Chunks are at most 64 KiB; 150 KiB from offset 0 goes as 64, 64 and 22 KiB, then
            // finished(true, ...).
            int n = (int) Math.min(CHUNK_SIZE, end - offset);
            receiver.receiveData(offset, data.slice((int) offset, n), stop -> {
                if (stop) {
                    // A receiver that asks to stop gets finished with the stopped flag set and no
                    // error.
                    receiver.finished(false, true, null);
                } else {
                    // The next chunk goes only after this acknowledgement and through the
                    // executor, so an immediate acknowledgement does not grow the stack.
                    executor.execute(() -> readChunk(offset + n, end, receiver));
                }
            });
        }

        @Override
        public void multiRead(long[] offsets, int[] lengths, int count, int firstIndex, MultiReadReceiver receiver, boolean allowShort, Metrics metrics) {
            executor.execute(() -> {
                // Every index in the range gets one dataRead call, in order, within a single
                // executor task.
                for (int i = firstIndex; i < firstIndex + count; i++) {
                    if (closed) {
                        receiver.dataRead(i, null, false, "stream closed");
                        continue;
                    }
                    // Offsets and lengths are clamped to the data: with 1000 bytes, offset 900 and
                    // length 200 give 100 bytes, a short read delivered only when allowShort is
                    // set and answered with an error otherwise; an offset at or past the end gives
                    // zero bytes.
                    int offset = (int) Math.min(offsets[i], data.capacity());
                    int n = Math.min(lengths[i], data.capacity() - offset);
                    boolean isShort = n < lengths[i];
                    if (isShort && !allowShort) {
                        receiver.dataRead(i, null, false, "short read at offset " + offset + " (" + n + " of " + lengths[i] + ")");
                    } else {
                        receiver.dataRead(i, data.slice(offset, n), isShort, null);
                    }
                }
            });
        }

        @Override
        public void close() {
            // Volatile so reads on executor threads see it; a read in progress ends at its next
            // chunk or item.
            closed = true;
        }

        @Override
        public String toString() {
            return "memory/" + name;
        }
    }
}
