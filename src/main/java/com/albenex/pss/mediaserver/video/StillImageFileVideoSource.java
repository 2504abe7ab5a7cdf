/*
 * Serves an image file as a video of one frame. The first readMetadata or readFrames call reads
 * the whole stream into memory, and calls that arrive during the load are queued and run when it
 * ends. After that, metadata comes from the subclass's createMetadata with a duration of 0, and a
 * frame read sends the image as one frame at time 0 under the caller's flow control. Passthrough
 * is not offered.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * A still image file served as a video of one frame at time 0: the whole file is read once and
 * becomes the frame; the subclass reads the image's size from its bytes.
 */
public abstract class StillImageFileVideoSource implements RandomAccessVideoSource {

    /** the frame rate reported for the one-frame video */
    static final double STILL_FPS = 1.0;

    protected final MediaServerStream stream;
    protected final VideoSourceExternalMetadata externalMetadata;
    /**
     * Set once a load ends: image holds the bytes, or error holds the reason and image stays null.
     * loading is true while a read is running, and waiting holds the actions queued during it.
     */
    private byte[] image;
    private String error;
    private boolean loading;
    private final List<Runnable> waiting = new ArrayList<>();

    protected StillImageFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata externalMetadata) {
        this.stream = stream;
        this.externalMetadata = externalMetadata;
    }

    /** The image's video metadata, from its bytes. */
    protected abstract VideoStreamMetadata createMetadata(byte[] image);

    /**
     * Runs action once the image or an error is known, at once if one already is. Only the first
     * caller to find nothing loaded starts readAll. The read and the action are started outside
     * the lock.
     */
    private void withImage(Metrics metrics, Runnable action) {
        boolean start = false;
        boolean ready;
        synchronized (this) {
            ready = image != null || error != null;
            if (!ready) {
                waiting.add(action);
                if (!loading) {
                    loading = true;
                    start = true;
                }
            }
        }
        if (start) {
            readAll(metrics, (data, err) -> {
                List<Runnable> toRun;
                synchronized (this) {
                    image = data;
                    // A failed or empty read becomes an error, using the stream's message or
                    // "empty image".
                    error = data == null ? (err != null ? err : "empty image") : null;
                    loading = false;
                    // The queue is copied and cleared under the lock and run after the lock is
                    // released.
                    toRun = new ArrayList<>(waiting);
                    waiting.clear();
                }
                toRun.forEach(Runnable::run);
            });
        } else if (ready) {
            action.run();
        }
    }

    private void readAll(Metrics metrics, BiConsumer<byte[], String> done) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        stream.streamRead(0, null, new com.albenex.pss.mediaserver.stream.StreamReadReceiver() {
            @Override
            public void receiveData(long fileOffset, ByteBuffer data, ReceiveDataCompleteCallback callback) {
                byte[] b = new byte[data.remaining()];
                data.get(b);
                out.write(b, 0, b.length);
                // Every chunk is accepted with false, and the chunks are gathered until the stream
                // finishes.
                callback.receiveDataComplete(false);
            }

            @Override
            public void finished(boolean eof, boolean stopped, String err) {
                // Bytes are passed on only when there is no error and at least one byte was read.
                done.accept(err == null && out.size() > 0 ? out.toByteArray() : null, err);
            }
        }, metrics);
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        withImage(metrics, () -> {
            if (image == null) {
                vmr.receiveMeta(null, error, flags);
                return;
            }
            VideoStreamMetadata video;
            try {
                video = createMetadata(image);
            } catch (RuntimeException e) {
                vmr.receiveMeta(null, "Cannot read image: " + e.getMessage(), flags);
                return;
            }
            vmr.receiveMeta(VideoSourceMetadata.build().video(video).externalMetadata(externalMetadata).duration(0).toMeta(),
                    null, flags);
        });
    }

    @Override
    public void readFrames(double startTime, double duration, double clipStart, double clipEnd, int flags, int maxFps,
            VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        withImage(metrics, () -> {
            if (image == null) {
                vfr.finished(startTime, error, flags);
                return;
            }
            // When bit 2 of flags is clear, the read finishes at once and sends no frame.
            if ((flags & 2) == 0) {
                vfr.finished(startTime, null, flags);
                return;
            }
            Runnable send = () -> {
                // A read-only view of the shared image array, so a receiver cannot change it.
                vfr.receiveFrame(0.0, 0, ByteBuffer.wrap(image).asReadOnlyBuffer(), 2 | 0x20);
                vfr.finished(0.0, null, flags);
            };
            // With no flow control the frame goes out at once; otherwise it takes one credit now,
            // or waits until allowReads grants credits.
            if (flowControl == null || flowControl.tryConsumeRead()) {
                send.run();
            } else {
                flowControl.whenReadsAllowed(() -> {
                    flowControl.tryConsumeRead();
                    send.run();
                });
            }
        });
    }

    @Override
    public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
        // Null periods with no error mean the source cannot be passed through.
        receiver.gotManifestPeriods(null, null);
    }

    @Override
    public com.albenex.pss.mediaserver.stream.MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        return null;
    }

    @Override
    public void close() {
        stream.close();
    }
}
