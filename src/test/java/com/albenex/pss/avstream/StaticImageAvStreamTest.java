/*
 * One viewer's streamStopped callback adds a second viewer to the same StaticImageAvStream, and
 * the test checks that this second viewer still gets a frame. The stream and the removal share one
 * single-thread scheduled executor, and the removal is awaited before the joiner's frame is
 * awaited. Viewer counts its first frame on a latch and runs an optional callback when stopped.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import io.netty.buffer.ByteBuf;
import org.junit.jupiter.api.Test;

import java.awt.Dimension;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A still image shown as a stream (the blue screen) to several viewers.
 */
class StaticImageAvStreamTest {

    /** A viewer that joins just as the last one leaves still gets the image. */
    @Test
    void viewerJoiningAsTheLastLeavesGetsFrames() throws Exception {
        // One thread for both the stream's work and the removal submitted below, so the two never
        // run at the same time.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        try {
            // Three bytes are enough here: the viewers only count frames and never decode them,
            // whatever the metadata says about a 16x16 JPEG.
            StaticImageWithMetadata image = new StaticImageWithMetadata(
                    new VideoStreamMetadata(Codec.JPEG, new Dimension(16, 16), null, 0.0, null), new byte[] {1, 2, 3});
            StaticImageAvStream stream = new StaticImageAvStream(executor, null, "blue screen", image, null, null, 10,
                    new AvStreamMetadata(true, SimpleTransformMatrix.IDENT));
            Viewer joining = new Viewer(null);
            AvStreamReceiverWrapper joiner = new AvStreamReceiverWrapper(joining, null);
            // The joiner wrapper is built first because the leaver's stop callback captures it.
            Viewer leaving = new Viewer(() -> stream.addStreamReceiver(joiner));
            AvStreamReceiverWrapper leaver = new AvStreamReceiverWrapper(leaving, null);
            stream.addStreamReceiver(leaver);
            // The stream must be running for the leaver before the removal is tried.
            assertTrue(leaving.frame.await(5, TimeUnit.SECONDS));
            // the joiner attaches while the leaver is being stopped, before the stream is told to stop
            executor.submit(() -> stream.removeStreamReceiver(leaver)).get();
            assertTrue(joining.frame.await(2, TimeUnit.SECONDS), "the joining viewer got no frame");
        } finally {
            executor.shutdownNow();
        }
    }

    private static class Viewer implements AvStreamReceiver {
        /**
         * A latch of one opens on the first frame; later frames leave it open.
         */
        final CountDownLatch frame = new CountDownLatch(1);
        final Runnable onStop;

        Viewer(Runnable onStop) {
            this.onStop = onStop;
        }

        @Override
        public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
        }

        @Override
        public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf data) {
            // Each frame's meta is released before the frame is counted.
            frameMeta.release();
            frame.countDown();
        }

        @Override
        public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf data) {
            frameMeta.release();
        }

        @Override
        public void streamStopped(String error) {
            if (onStop != null) {
                onStop.run();
            }
        }
    }
}
