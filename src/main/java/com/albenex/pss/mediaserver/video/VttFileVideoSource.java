/*
 * Serves a WebVTT file as a subtitle source that is loaded lazily and shared by all requests. The
 * first call to readMetadata or readFrames reads the whole stream into memory, and loaded parses
 * it into a time-sorted cue list. Calls that arrive during the load are queued in waiting and run
 * once the cues or an error are stored; later calls run at once against the stored result.
 * readFrames then answers any time range from that list without reading the stream again.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.export.vtt.WebVttParser;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A WebVTT file served as a subtitle stream (e.g. burn-in text beside a video): each cue becomes a
 * text frame (UTF-8) at its start time, and an empty frame clears it at its end unless another cue
 * starts then. The whole file is read and parsed once.
 */
public class VttFileVideoSource implements RandomAccessVideoSource {

    /**
     * Passed as the size in the SubtitleStreamMetadata that readMetadata reports.
     */
    private static final int FONT_SIZE = 12;

    /** A text frame. */
    private record Cue(double time, String text) {
    }

    private final MediaServerStream stream;
    private final VideoSourceExternalMetadata externalMetadata;
    private final SubtitleStreamPurpose purpose;
    /**
     * Null until a load succeeds, and it stays null once a load has failed; when set it holds the
     * text cues and their empty clearing cues, sorted by time.
     */
    private List<Cue> cues;
    /**
     * Latest cue end in seconds; 0 when the file has no cues.
     */
    private double duration;
    private String error;
    /**
     * True while the single read is in flight, so only one caller starts it.
     */
    private boolean loading;
    private final List<Runnable> waiting = new ArrayList<>();

    public VttFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata, SubtitleStreamPurpose purpose) {
        this.stream = stream;
        this.externalMetadata = externalMetadata;
        this.purpose = purpose;
    }

    /**
     * Runs action once the cues are loaded or have failed. It may run at once on the calling
     * thread or later on the thread that finishes the read, so actions must read cues and error
     * themselves.
     */
    private void withCues(Metrics metrics, Runnable action) {
        boolean start = false;
        boolean queued;
        synchronized (this) {
            // Queued only while neither outcome is known; after a failure error is set, so the
            // action runs at once and sees cues still null.
            queued = cues == null && error == null;
            if (queued) {
                waiting.add(action);
                if (!loading) {
                    loading = true;
                    start = true;
                }
            }
        }
        // Only the caller that set loading starts the read, and it does so outside the lock.
        if (start) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            stream.streamRead(0, null, new StreamReadReceiver() {
                @Override
                public void receiveData(long fileOffset, ByteBuffer data, ReceiveDataCompleteCallback callback) {
                    byte[] b = new byte[data.remaining()];
                    data.get(b);
                    all.write(b, 0, b.length);
                    callback.receiveDataComplete(false);
                }

                @Override
                public void finished(boolean eof, boolean stopped, String err) {
                    // On a read error the bytes collected so far are dropped, and loaded records
                    // err.
                    loaded(err == null ? all.toByteArray() : null, err);
                }
            }, metrics);
        } else if (!queued) {
            // Not queued means the load already finished, with or without error.
            action.run();
        }
    }

    /**
     * Builds the cue list, then publishes it under the lock. Example: captions A from 1 to 3 s and
     * B from 3 to 5 s give (1,"A"), (3,"B"), (5,""), because B starts no later than A ends, so no
     * clearing cue is added after A; duration becomes 5.
     */
    private void loaded(byte[] file, String err) {
        List<Cue> result = null;
        double end = 0;
        String failure = err;
        if (file != null) {
            try {
                AnnotationConfig.Annotation[] captions = new WebVttParser(new ByteArrayInputStream(file)).parse();
                result = new ArrayList<>();
                for (int i = 0; i < captions.length; i++) {
                    AnnotationConfig.Annotation c = captions[i];
                    // The first and last key frames of a caption give its start and end.
                    double s = c.keyFrames[0].time;
                    double e = c.keyFrames[c.keyFrames.length - 1].time;
                    result.add(new Cue(s, c.text == null ? "" : c.text));
                    // Only the next caption in parse order is checked, and with <= an overlapping
                    // next caption also suppresses the clearing cue.
                    boolean nextStartsAtEnd = i + 1 < captions.length && captions[i + 1].keyFrames[0].time <= e;
                    if (!nextStartsAtEnd) {
                        result.add(new Cue(e, ""));
                    }
                    end = Math.max(end, e);
                }
                // Clearing cues and overlapping captions can be out of order; List.sort is stable,
                // so cues with equal times keep the order they were added in.
                result.sort((a, b) -> Double.compare(a.time(), b.time()));
            } catch (Exception e) {
                failure = "Cannot read WebVTT: " + e.getMessage();
                result = null;
            }
        }
        List<Runnable> toRun;
        synchronized (this) {
            cues = result;
            duration = end;
            error = result == null ? (failure != null ? failure : "empty file") : null;
            loading = false;
            toRun = new ArrayList<>(waiting);
            waiting.clear();
        }
        // Queued actions run outside the lock, so they may call back into this source.
        toRun.forEach(Runnable::run);
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        withCues(metrics, () -> {
            if (cues == null) {
                vmr.receiveMeta(null, error, flags);
                return;
            }
            vmr.receiveMeta(VideoSourceMetadata.build().subtitle(new SubtitleStreamMetadata(purpose, FONT_SIZE))
                    .externalMetadata(externalMetadata).duration(duration).toMeta(), null, flags);
        });
    }

    @Override
    public void readFrames(double startTime, double readDuration, double clipStart, double clipEnd, int flags, int maxFps,
            VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        withCues(metrics, () -> {
            // Bit 4 selects the first subtitle stream; a read without it ends at once with no
            // frames and no error.
            if (cues == null || (flags & 4) == 0) {
                vfr.finished(startTime, cues == null ? error : null, flags);
                return;
            }
            double from = Math.max(startTime, clipStart);
            double to = Math.min(startTime + readDuration, clipEnd);
            List<Cue> selected = new ArrayList<>();
            Cue active = null;
            // Example: cues (1,"A"), (3,"B"), (5,"") with from 2 and to 4. A is in effect at 2 and
            // B falls inside the range, so frames go out at 2 ("A", restarted at from) and 3
            // ("B"), and last is 3.
            for (Cue c : cues) {
                if (c.time() <= from) {
                    active = c;
                } else if (c.time() <= to) {
                    selected.add(c);
                }
            }
            if (active != null) {
                selected.add(0, new Cue(from, active.text()));
            }
            int seq = 0;
            double last = from;
            for (Cue c : selected) {
                if (flowControl != null) {
                    flowControl.tryConsumeRead();
                }
                // Each text frame stands alone, so every one is flagged as a subtitle frame (4)
                // and a sync frame (0x20).
                vfr.receiveFrame(c.time(), seq++, ByteBuffer.wrap(c.text().getBytes(StandardCharsets.UTF_8)), 4 | 0x20);
                last = c.time();
            }
            // last stays at from when the range holds no cue.
            vfr.finished(last, null, flags);
        });
    }

    @Override
    public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
        receiver.gotManifestPeriods(null, "no passthrough for subtitles");
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        return null;
    }

    @Override
    public void close() {
        // The cues stay in memory; only the underlying stream is closed.
        stream.close();
    }
}
