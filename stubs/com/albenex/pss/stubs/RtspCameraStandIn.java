package com.albenex.pss.stubs;

import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.RtspGlobals;
import com.albenex.pss.manager.webserver.rtsp.RtspServer;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAvStreamDataSource;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Sps;
import com.albenex.pss.util.h264.H264Util;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.Dimension;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * STAND-IN, not the product: an IP camera's RTSP service, for tests of the RTSP camera input. It is the program's own
 * RtspServer on the port given, serving at every path a live H.264 stream read from a raw (Annex B) H.264 clip: one
 * frame per coded picture at the rate given, the clip played over and over while a client plays it; with a G.711
 * clip (8 kHz mono mu-law bytes), the camera's microphone too, played over and over alongside.
 */
public final class RtspCameraStandIn implements AutoCloseable {

    private final RtspServer server;
    /** The clip's pictures, each with the NAL units before it, 4-byte length coded. */
    private final List<ByteBuf> frames = new ArrayList<>();
    private final List<Boolean> keyFrames = new ArrayList<>();
    private final RtspVideoStreamMetadata videoMeta;
    private final byte[] ulawClip;
    private final int fps;

    public RtspCameraStandIn(int port, byte[] h264Clip, int fps, ScheduledExecutorService executor) throws Exception {
        this(port, h264Clip, null, fps, executor);
    }

    public RtspCameraStandIn(int port, byte[] h264Clip, byte[] ulawClip, int fps, ScheduledExecutorService executor) throws Exception {
        this.fps = fps;
        this.ulawClip = ulawClip;
        List<ByteBuffer> parameterSets = new ArrayList<>();
        ByteBuf frame = Unpooled.buffer();
        boolean key = false;
        for (ByteBuffer nal : H264Util.parseAnnexBNalUnits(ByteBuffer.wrap(h264Clip))) {
            int type = nal.get(nal.position()) & 0x1f;
            if ((type == 7 || type == 8) && parameterSets.size() < 2) {
                parameterSets.add(nal.duplicate());
            }
            frame.writeInt(nal.remaining()).writeBytes(nal.duplicate());
            key |= type == 5;
            if (type == 1 || type == 5) {
                frames.add(frame);
                keyFrames.add(key);
                frame = Unpooled.buffer();
                key = false;
            }
        }
        H264ExtraData ed = H264ExtraData.fromNals(parameterSets);
        H264Sps sps = ed.decodeSps();
        videoMeta = new RtspVideoStreamMetadata(new VideoStreamMetadata(Codec.H264, new Dimension(sps.frameWidth, sps.frameHeight), null, fps,
                ed.toExtraData()), 90000, null);
        server = new RtspServer(port, new RtspGlobals(null, executor, null, null), (path, identity, globals) -> {
            AvStreamConstraints c = new AvStreamConstraints();
            c.videoCodec = Codec.H264;
            return new RtspAvStreamDataSource(path, executor, new ClipStream(executor, path), true, c, () -> { }, null);
        });
        server.start();
    }

    @Override
    public void close() {
        server.shutdown();
    }

    /** The clip as a live source, from its first picture on. */
    private final class ClipStream extends BaseSourceAvStream {
        private ScheduledFuture<?> playing;
        private long count;

        ClipStream(ScheduledExecutorService executor, String name) {
            super(executor, null, name, null);
            videoMeta = RtspCameraStandIn.this.videoMeta;
            if (ulawClip != null) {
                audioMeta = new RtspAudioStreamMetadata(new AudioStreamMetadata(Codec.ULAW, 8000, 8, 1, null, null), 8000, null);
            }
        }

        @Override
        protected boolean isStreamAvailable() {
            return playing != null;
        }

        @Override
        protected synchronized void connect() {
            if (playing == null) {
                playing = executor.scheduleAtFixedRate(this::nextFrame, 0, 1000 / fps, TimeUnit.MILLISECONDS);
                outputMeta();
            }
        }

        private void nextFrame() {
            int i = (int) (count % frames.size());
            ByteBuf frame = frames.get(i).retainedDuplicate();
            outputVideoFrame(new RtspFrameMeta(keyFrames.get(i), count * 90000 / fps, frame::release), frame, false);
            if (ulawClip != null) {
                int n = 8000 / fps;
                ByteBuf audio = Unpooled.buffer(n);
                for (long p = count * n; p < (count + 1) * n; p++) {
                    audio.writeByte(ulawClip[(int) (p % ulawClip.length)]);
                }
                outputAudioFrame(new RtspFrameMeta(true, count * n, audio::release), audio);
            }
            count++;
        }

        @Override
        protected void stopIfRequired() {
            if (!shouldConnect()) {
                close();
            }
        }

        @Override
        protected void receiveTimeout(int secsElapsed) {
        }

        @Override
        public synchronized void close() {
            if (playing != null) {
                playing.cancel(false);
                playing = null;
            }
        }
    }
}
