package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoFormatMediaInfo;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A media file read through its frame index: the subclass parses the container once
 * ({@link #startLoadingIndex}, reporting through {@link #loadedIndex}); the indexes are cached by
 * stream, and then metadata and frames are served from them, frames being read one at a time from
 * the stream as the flow control allows.
 * <p>
 * Frames are read in decode order, each with its sequence number in display order.
 * <p>
 * Read flags: 2 video, 1 audio, 4 subtitle (burn-in; with the subtitle kind bits 8/0x10 as
 * {@link VideoFileIndexes#getSubtitleIndex} reads them), 0x400000 frame sizes only (each frame as its
 * 4-byte size). Frames passed on carry the stream bit, 0x20 and 0x40 for a frame decoding can start
 * at (the readers of passed-on frames take either), and 0x10 for a frame only given to keep the
 * decoder fed (before the start time); the end of the reading carries 0x100 when it reached the end
 * of the stream. Dash passthrough is not offered by indexed files.
 */
public abstract class BaseIndexedFileVideoSource implements RandomAccessVideoSource {

    private static final Log LOG = Log.makeLog();

    static final int READ_AUDIO = 1;
    static final int READ_VIDEO = 2;
    static final int READ_SUBTITLE = 4;
    static final int FRAME_DECODE_ONLY = 0x10;
    static final int FRAME_SYNC = 0x20;
    static final int FRAME_DECODE_SYNC = 0x40;
    static final int FRAME_EOF = 0x100;
    /** read flag: each frame is given as its 4-byte size instead of its data (a preview of the sizes) */
    static final int READ_SIZES_ONLY = 0x400000;

    protected final MediaServerStream stream;
    protected final VideoSourceExternalMetadata externalMetadata;
    protected int selectedAudioTrackIndex;

    private VideoFileIndexes indexes;
    private String indexError;
    private boolean loading;
    private final List<Runnable> waitingForIndex = new ArrayList<>();
    private volatile boolean closed;

    protected BaseIndexedFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata) {
        this.stream = stream;
        this.externalMetadata = externalMetadata;
    }

    /** Starts parsing the container; the result is given to {@link #loadedIndex}. */
    protected abstract void startLoadingIndex(Metrics metrics);

    protected abstract VideoFileIndexes readCachedIndexes();

    protected abstract void writeCachedIndex(VideoFileIndexes indexes);

    /** Where the container keeps what a later load needs (null when nothing). */
    protected VideoFormatMediaInfo createFormatMediaInfo() {
        return null;
    }

    /**
     * The index is loaded (indexes set) or failed (error set).
     */
    protected void loadedIndex(VideoFileIndexes loaded, String error, Metrics metrics) {
        List<Runnable> toRun;
        synchronized (this) {
            if (!loading && (indexes != null || indexError != null)) {
                return;
            }
            indexes = loaded;
            indexError = loaded == null ? (error != null ? error : "no index") : null;
            loading = false;
            toRun = new ArrayList<>(waitingForIndex);
            waitingForIndex.clear();
        }
        if (loaded != null) {
            writeCachedIndex(loaded);
        } else {
            LOG.info("Cannot index %s: %s", stream.getHashKey(), indexError);
        }
        toRun.forEach(Runnable::run);
    }

    /** Runs the action once the index is loaded (or has failed). */
    private void withIndex(Metrics metrics, Runnable action) {
        boolean start = false;
        boolean run;
        synchronized (this) {
            if (indexes == null && indexError == null) {
                VideoFileIndexes cached = readCachedIndexes();
                if (cached != null) {
                    indexes = cached;
                } else {
                    waitingForIndex.add(action);
                    if (!loading) {
                        loading = true;
                        start = true;
                    }
                }
            }
            run = indexes != null || indexError != null;
        }
        if (start) {
            startLoadingIndex(metrics);
        } else if (run) {
            action.run();
        }
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        withIndex(metrics, () -> {
            VideoFileIndexes ix;
            String error;
            synchronized (this) {
                ix = indexes;
                error = indexError;
            }
            if (ix == null) {
                vmr.receiveMeta(null, error, flags);
                return;
            }
            VideoFileAudioIndex audio = ix.getAudioIndex(selectedAudioTrackIndex);
            VideoFileSubtitleIndex subtitle = ix.getSubtitleIndex(flags);
            VideoSourceMetadata meta = VideoSourceMetadata.build()
                    .video(ix.vindex == null ? null : ix.vindex.getMetadata())
                    .audio(audio == null ? null : audio.getMetadata())
                    .subtitle(subtitle == null ? null : subtitle.getMetadata())
                    .externalMetadata(externalMetadata)
                    .formatInfo(createFormatMediaInfo())
                    .duration(ix.getDuration())
                    .timeZone(ix.timeZone)
                    .timecodeTrack(ix.timecodeTrack)
                    .audioTracks(ix.audioTracks)
                    .toMeta();
            vmr.receiveMeta(meta, null, flags);
        });
    }

    private VideoFileIndex indexFor(VideoFileIndexes ix, int flags) {
        if ((flags & READ_VIDEO) != 0) {
            return ix.vindex;
        }
        if ((flags & READ_AUDIO) != 0) {
            return ix.getAudioIndex(selectedAudioTrackIndex);
        }
        if ((flags & READ_SUBTITLE) != 0) {
            return ix.getSubtitleIndex(flags);
        }
        return null;
    }

    @Override
    public void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps,
            VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        withIndex(metrics, () -> {
            VideoFileIndexes ix;
            String error;
            synchronized (this) {
                ix = indexes;
                error = indexError;
            }
            if (ix == null) {
                vfr.finished(startTime, error, flags);
                return;
            }
            VideoFileIndex index = indexFor(ix, flags);
            if (index == null || index.getFrameCount() == 0) {
                vfr.finished(startTime, null, flags);
                return;
            }
            double from = Math.max(startTime, clipStart);
            double to = Math.min(startTime + duration, clipEnd);
            int first = index.findFrameAtOrBefore(from);
            int sync = first < 0 ? 0 : index.findSyncPointAtOrBefore(first);
            int streamBit = (flags & READ_VIDEO) != 0 ? READ_VIDEO : (flags & READ_AUDIO) != 0 ? READ_AUDIO : READ_SUBTITLE;
            new FrameReader(index, Math.max(0, sync), from, to, streamBit, maxFps, vfr, flowControl, metrics,
                    (flags & READ_SIZES_ONLY) != 0).next();
        });
    }

    /**
     * Reads the frames one after the other, as the flow control allows.
     */
    private class FrameReader {
        private final VideoFileIndex index;
        private final double from;
        private final double to;
        private final int streamBit;
        private final double minGap;
        private final VideoFrameReceiver vfr;
        private final ReadFrameFlowControl flowControl;
        private final Metrics metrics;
        private final boolean sizesOnly;
        private final int firstFrame;
        private int frame;
        private double lastSent = Double.NEGATIVE_INFINITY;
        private double lastTime;

        FrameReader(VideoFileIndex index, int firstFrame, double from, double to, int streamBit, int maxFps,
                VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics, boolean sizesOnly) {
            this.index = index;
            this.firstFrame = firstFrame;
            this.frame = firstFrame;
            this.from = from;
            this.to = to;
            this.streamBit = streamBit;
            this.minGap = maxFps > 0 ? 1.0 / maxFps : 0;
            this.vfr = vfr;
            this.flowControl = flowControl;
            this.metrics = metrics;
            this.sizesOnly = sizesOnly;
            this.lastTime = from;
        }

        private boolean running;
        private boolean again;

        /**
         * Reads on; a read answered at once (in the caller's thread) loops here instead of
         * recursing.
         */
        synchronized void next() {
            if (running) {
                again = true;
                return;
            }
            running = true;
            try {
                do {
                    again = false;
                    step();
                } while (again);
            } finally {
                running = false;
            }
        }

        private void step() {
            while (true) {
                if (closed || frame >= index.getFrameCount() || index.getTimestamp(frame) > to) {
                    vfr.finished(lastTime, closed ? "closed" : null, streamBit | (frame >= index.getFrameCount() ? FRAME_EOF : 0));
                    return;
                }
                int f = frame;
                double t = index.getTimestamp(f);
                boolean decodeOnly = t < from;
                boolean sync = index.isSyncPoint(f);
                boolean disposable = (index.getFlags(f) & VideoFileIndex.FLAG_DISPOSABLE) != 0;
                if (!decodeOnly && minGap > 0 && disposable && t - lastSent < minGap) {
                    // over the frame rate asked for, and nothing refers to it: skip
                    frame++;
                    continue;
                }
                if (flowControl != null && !flowControl.tryConsumeRead()) {
                    flowControl.whenReadsAllowed(() -> next());
                    return;
                }
                frame++;
                int frameFlags = streamBit | (sync ? FRAME_SYNC | FRAME_DECODE_SYNC : 0) | (decodeOnly ? FRAME_DECODE_ONLY : 0);
                read(f, t, frameFlags, data -> {
                    if (!decodeOnly) {
                        lastSent = t;
                        lastTime = t;
                    }
                    vfr.receiveFrame(t, displaySeq(f), data, frameFlags);
                    next();
                });
                return;
            }
        }

        /**
         * The frame's place in display order among the frames from the first one read (frames
         * are read in decode order; B-frames are shown before frames decoded ahead of them):
         * its decode place, less the earlier frames shown after it, plus the later frames shown
         * before it, looked for within the reorder depth of H.264/H.265 (16 frames).
         */
        private int displaySeq(int f) {
            double t = index.getTimestamp(f);
            int seq = f - firstFrame;
            for (int g = Math.max(firstFrame, f - 16); g < f; g++) {
                if (index.getTimestamp(g) > t) {
                    seq--;
                }
            }
            for (int g = f + 1; g <= f + 16 && g < index.getFrameCount(); g++) {
                if (index.getTimestamp(g) < t) {
                    seq++;
                }
            }
            return seq;
        }

        private void read(int f, double t, int frameFlags, Consumer<ByteBuffer> then) {
            if (sizesOnly) {
                then.accept(ByteBuffer.allocate(4).putInt(0, index.getFrameSize(f)));
                return;
            }
            stream.multiRead(new long[] {index.getPosition(f)}, new int[] {index.getFrameSize(f)}, 1, 0,
                    (readIndex, data, isShort, error) -> {
                        if (error != null || data == null) {
                            vfr.finished(lastTime, error != null ? error : "no data at " + t, streamBit);
                        } else {
                            then.accept(data);
                        }
                    }, false, metrics);
        }
    }

    @Override
    public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
        receiver.gotManifestPeriods(null, "passthrough manifest not available for indexed files");
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        return null;
    }

    @Override
    public void close() {
        closed = true;
        stream.close();
    }
}
