/*
 * Produces a video of identical black JPEG frames that lasts a fixed duration and has no stored
 * segments. One JPEG is encoded when the class loads, and every frame is a read-only view of it.
 * Frame reads run on the executor as a task that reschedules itself when flow control refuses a
 * read and then resumes from the same sequence number. Metadata reports a 320x180 JPEG stream at
 * 10 fps, and the manifest has one blank period covering the whole duration.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.BrokenMediaServerStream;
import com.albenex.pss.mediaserver.stream.MediaServerStream;

import javax.imageio.ImageIO;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

/**
 * A video of black frames of the given duration, for the blank DASH segments that fill gaps in a
 * recording. The frames are JPEG images that the request encodes like any other video.
 */
public class BlackSegmentVideoSource implements RandomAccessVideoSource {

    private static final int WIDTH = 320;
    private static final int HEIGHT = 180;
    private static final double FPS = 10.0;
    /**
     * A new TYPE_INT_RGB image has all pixels zero, so the encoded image is black; an IOException
     * while encoding becomes an UncheckedIOException and fails class initialization.
     */
    private static final byte[] BLACK_JPEG = createBlackJpeg();

    private final double duration;
    private final Executor executor;

    public BlackSegmentVideoSource(double duration, Executor executor) {
        // A negative duration is clamped to zero, which makes every read finish with no frames.
        this.duration = Math.max(0, duration);
        this.executor = executor;
    }

    private static byte[] createBlackJpeg() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB), "jpg", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        VideoStreamMetadata video = new VideoStreamMetadata(Codec.JPEG, new Dimension(WIDTH, HEIGHT), null, FPS, null);
        vmr.receiveMeta(VideoSourceMetadata.build().video(video).duration(duration).toMeta(), null, flags);
    }

    @Override
    public void readFrames(double startTime, double readDuration, double clipStart, double clipEnd, int flags, int maxFps,
            VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
        final double from = Math.max(0, Math.max(startTime, clipStart));
        final double to = Math.min(duration, Math.min(startTime + readDuration, clipEnd));
        // Without the READ_VIDEO bit nothing is sent, but finished still runs on the executor,
        // with the 0x100 bit added when the window reaches the end.
        if ((flags & BaseIndexedFileVideoSource.READ_VIDEO) == 0) {
            // no audio or subtitles: the read ends at once
            executor.execute(() -> vfr.finished(to, null, (flags & 3) | (to >= duration ? 0x100 : 0)));
            return;
        }
        // maxFps can only lower the rate: maxFps 4 gives a step of 0.25 s, while 0 or any value
        // from 10 up keeps 0.1 s.
        final double step = maxFps > 0 && maxFps < FPS ? 1.0 / maxFps : 1.0 / FPS;
        new Runnable() {
            // Frames sit on a fixed grid of step multiples, so the first one is at or just before
            // from: from 1.25 with step 0.1 starts at seq 12, time 1.2.
            private int seq = (int) Math.floor(from / step);
            private double last = from;

            @Override
            public void run() {
                while (true) {
                    double t = seq * step;
                    if (t >= to || t >= duration) {
                        vfr.finished(last, null, BaseIndexedFileVideoSource.READ_VIDEO | (to >= duration ? 0x100 : 0));
                        return;
                    }
                    // When flow control refuses, the task registers itself to run again on the
                    // executor and returns; seq and last keep their values, so the next run
                    // continues where this one stopped.
                    if (flowControl != null && !flowControl.tryConsumeRead()) {
                        flowControl.whenReadsAllowed(() -> executor.execute(this));
                        return;
                    }
                    last = t;
                    // Each frame gets its own read-only buffer over the shared array, so no
                    // receiver can change the image or the buffer position that other receivers
                    // see.
                    vfr.receiveFrame(t, seq++, ByteBuffer.wrap(BLACK_JPEG).asReadOnlyBuffer(),
                            BaseIndexedFileVideoSource.READ_VIDEO | BaseIndexedFileVideoSource.FRAME_SYNC);
                }
            }

            void start() {
                executor.execute(this);
            }
        }.start();
    }

    @Override
    public void readPassthroughManifestPeriods(ManifestPeriodsReceiver receiver, Metrics metrics) {
        receiver.gotManifestPeriods(java.util.List.of(new com.albenex.pss.mediaserver.video.dash.PassthroughPeriod(
                com.albenex.pss.mediaserver.video.dash.PassthroughPeriod.PassthroughPeriodType.BLANK, duration)), null);
    }

    @Override
    public MediaServerStream getDashPassthroughSegmentStream(String filename, boolean isVideo) {
        return new BrokenMediaServerStream(executor, "No stored segments in a blank video");
    }

    @Override
    public void close() {
    }
}
