/*
 * Each test builds an IvrPlatformManager on its own NioEventLoopGroup, configures it with an
 * IvrPlatformConfigDto, then attaches an AvStreamReceiverWrapper around a Received to an input's
 * primary stream and blocks on Received's futures until metadata and frames arrive. The RTSP tests
 * point the inputs at a local RtspCameraStandIn through config, and the MJPEG test answers from a
 * plain socket thread with a hand-written multipart HTTP reply. Every finally block shuts down the
 * manager first and the event loop group last, since the manager and the camera both run on that
 * group.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.IvrPlatformManager;
import com.albenex.pss.ivr.input.LocalVideoInput;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.stubs.RtspCameraStandIn;
import com.albenex.pss.toolsupport.ToolProcess;
import com.albenex.pss.util.h264.H264ExtraData;
import io.netty.buffer.ByteBuf;
import io.netty.channel.nio.NioEventLoopGroup;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The in-vehicle recorder's RTSP camera input (stream type "rtsp" of IvrPlatformManager) against a stand-in camera
 * (the program's own RTSP server serving a short H.264 clip): over interleaved TCP and over UDP it describes, sets up
 * and plays the camera, and its receiver gets the clip's H.264 stream and a key frame. A receiver whose constraints
 * the camera does not meet gets the stream transcoded.
 */
class RtspClientAvStreamTest {

    @Test
    void readsTheCameraOverTcpAndUdp() throws Exception {
        // getResourceAsStream returns null when the clip is not on the class path beside this
        // class, so a missing resource shows up here as a NullPointerException.
        byte[] clip = getClass().getResourceAsStream("camera-clip.h264").readAllBytes();
        // Two event loop threads are shared by the camera server and the manager's RTSP clients.
        NioEventLoopGroup group = new NioEventLoopGroup(2);
        int port = ToolProcess.freePort();
        // The camera listens on the same port that config writes into both input URIs.
        RtspCameraStandIn camera = new RtspCameraStandIn(port, clip, 10, group);
        IvrPlatformManager ivr = new IvrPlatformManager(group, null, null, null, true);
        try {
            ivr.configure(config(port, "tcp", "udp"), null);
            assertEquals(2, ivr.getInputs().size());
            for (LocalVideoInput input : ivr.getInputs()) {
                // A fresh Received per input keeps one transport's frames from satisfying the
                // other's waits, and input.getName() labels each failed assertion with its
                // transport.
                Received received = new Received();
                input.getPrimaryStream().addStreamReceiver(new AvStreamReceiverWrapper(received, null));
                // Only streamStarting completes this future and streamStopped never fails it, so a
                // stream that stops before sending metadata ends in a TimeoutException after 30 s.
                RtspVideoStreamMetadata video = received.video.get(30, TimeUnit.SECONDS);
                assertEquals(Codec.H264, video.codec, input.getName());
                assertEquals(64, video.frameSize.width, input.getName());
                assertTrue(received.keyFrame.get(30, TimeUnit.SECONDS) > 0, input.getName());
                // Once frames have flowed, the stream must report no error.
                assertEquals(null, input.getPrimaryStream().getError(), input.getName());
            }
        } finally {
            ivr.shutdown();
            camera.close();
            group.shutdownGracefully();
        }
    }

    /** A camera that is not there yet is shown as the input's error and read once it is asked again (5 s later). */
    @Test
    void cameraThatComesUpLaterIsAskedAgain() throws Exception {
        byte[] clip = getClass().getResourceAsStream("camera-clip.h264").readAllBytes();
        NioEventLoopGroup group = new NioEventLoopGroup(2);
        int port = ToolProcess.freePort();
        // No camera exists yet, so the input's first connection to this port finds nothing
        // listening.
        IvrPlatformManager ivr = new IvrPlatformManager(group, null, null, null, true);
        RtspCameraStandIn camera = null;
        try {
            ivr.configure(config(port, "tcp"), null);
            // The config holds a single "tcp" input, so index 0 is that input.
            var stream = ivr.getInputs().get(0).getPrimaryStream();
            Received received = new Received();
            stream.addStreamReceiver(new AvStreamReceiverWrapper(received, null));
            // Polls up to 50 times at 100 ms, about 5 s, and stops as soon as an error is set.
            for (int i = 0; i < 50 && stream.getError() == null; i++) {
                Thread.sleep(100);
            }
            // String.valueOf makes the failure message read "null" instead of failing when no
            // error was set.
            assertTrue(stream.getError() != null && stream.getError().contains("closed"), String.valueOf(stream.getError()));
            // The camera comes up on the port the input is already configured for, so the input's
            // next attempt reaches it without any change of configuration.
            camera = new RtspCameraStandIn(port, clip, 10, group);
            assertEquals(Codec.H264, received.video.get(30, TimeUnit.SECONDS).codec);
        } finally {
            ivr.shutdown();
            // camera stays null if the test fails before it is created.
            if (camera != null) {
                camera.close();
            }
            group.shutdownGracefully();
        }
    }

    /**
     * A 720x480 High-profile camera with a G.711 microphone: the live view (what the player without MSE asks for,
     * baseline H.264 at level 2.2) gets baseline H.264 within 640 pixels, and the recorder (AAC audio) gets AAC, each
     * with frames, transcoded by ffmpeg through the input's codec manager.
     */
    @Test
    void transcodesWhatTheReceiverCannotTake() throws Exception {
        byte[] clip = getClass().getResourceAsStream("camera-clip-720-high.h264").readAllBytes();
        byte[] tone = getClass().getResourceAsStream("camera-tone.ulaw").readAllBytes();
        NioEventLoopGroup group = new NioEventLoopGroup(2);
        int port = ToolProcess.freePort();
        RtspCameraStandIn camera = new RtspCameraStandIn(port, clip, tone, 10, group);
        // The codec manager is handed to the IvrPlatformManager below so its inputs can transcode,
        // and it is closed in the finally block before the group.
        CodecManager codecs = new CodecManager(1, null, null, null, false);
        IvrPlatformManager ivr = new IvrPlatformManager(group, codecs, null, null, true);
        try {
            ivr.configure(config(port, "tcp"), null);
            AvStream stream = ivr.getInputs().get(0).getPrimaryStream();
            Received live = new Received();
            // Profile 66 asserted below is the H.264 baseline profile_idc, which is what this
            // codec string asks for.
            stream.addStreamReceiver(new AvStreamReceiverWrapper(live, LiveViewAvStream.constraintsForVideo("avc1.420016")));
            // the recorder's constraints (IvrRecorderController), audio taken apart as RecordingFrameBufferManager does
            AvStreamConstraints recording = new AvStreamConstraints();
            recording.audioCodec = Codec.AAC;
            recording.videoCodec = Codec.H264;
            // Only this receiver's audio is asserted below.
            recording.wantVideo = false;
            Received recorded = new Received();
            stream.addStreamReceiver(new AvStreamReceiverWrapper(recorded, recording));

            // The live receiver's metadata is read first, then the recorder's audio; each wait may
            // take up to 60 s.
            RtspVideoStreamMetadata video = live.video.get(60, TimeUnit.SECONDS);
            assertEquals(Codec.H264, video.codec);
            // The 720-wide source must come out exactly 640 wide, not merely no wider.
            assertEquals(640, video.frameSize.width);
            // The profile is read from the codec data carried in the metadata, not from the
            // frames.
            assertEquals(66, H264ExtraData.fromCodecExtraData(video.codecData).getProfile());
            assertTrue(live.keyFrame.get(60, TimeUnit.SECONDS) > 0);
            RtspAudioStreamMetadata audio = recorded.audio.get(60, TimeUnit.SECONDS);
            assertEquals(Codec.AAC, audio.codec);
            // G.711 is sampled at 8000 Hz, so the AAC output keeps the camera's sample rate.
            assertEquals(8000, audio.sampleRate);
            // audioFrame holds the byte count of the first audio frame; a stop before it fails the
            // wait with the stop reason.
            assertTrue(recorded.audioFrame.get(60, TimeUnit.SECONDS) > 0);
        } finally {
            ivr.shutdown();
            camera.close();
            // The codec manager is closed after the manager that uses it and before the event loop
            // group.
            codecs.close();
            group.shutdownGracefully();
        }
    }

    /**
     * An MJPEG camera over HTTP (stream type "mjpeg") that answers as cameras commonly do: its stream URI carries a
     * query, the boundary is quoted and each part gives its Content-Length in the usual capitals.
     */
    @Test
    void readsAnMjpegCamera() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 32x16 JPEG is encoded in memory; its byte size is later compared with the key frame's
        // size, so each multipart part must reach the receiver whole.
        ImageIO.write(new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        NioEventLoopGroup group = new NioEventLoopGroup(2);
        IvrPlatformManager ivr = new IvrPlatformManager(group, null, null, null, true);
        // Port 0 lets the system pick a free loopback port, and the input URI below is built from
        // it.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Thread camera = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // Only the request line is read; headers are never examined.
                    String request = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                    // The query must arrive intact: a request for "/video.cgi" alone gets a 404
                    // and no frames.
                    boolean found = request.startsWith("GET /video.cgi?fps=5 ");
                    OutputStream out = socket.getOutputStream();
                    // The boundary is quoted in the header, while each part begins with the bare
                    // "--frame".
                    out.write((found ? "HTTP/1.1 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=\"frame\"\r\n\r\n"
                            : "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    // Up to 100 parts at 100 ms intervals, about 10 s of frames; on a 404 the loop
                    // does not run.
                    for (int i = 0; found && i < 100; i++) {
                        out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.size() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        jpeg.writeTo(out);
                        out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                        Thread.sleep(100);
                    }
                } catch (Exception closed) {
                    // the stream was closed
                }
            });
            // A daemon thread cannot keep the JVM alive if it is still blocked in accept.
            camera.setDaemon(true);
            camera.start();
            IvrPlatformConfigDto config = new IvrPlatformConfigDto();
            IvrPlatformConfigDto.AvInput input = new IvrPlatformConfigDto.AvInput();
            input.name = "mjpeg";
            input.primary = new IvrPlatformConfigDto.Stream();
            input.primary.type = "mjpeg";
            input.primary.uri = "http://127.0.0.1:" + server.getLocalPort() + "/video.cgi?fps=5";
            config.avInputs = new ArrayList<>(List.of(input));
            ivr.configure(config, null);
            Received received = new Received();
            ivr.getInputs().get(0).getPrimaryStream().addStreamReceiver(new AvStreamReceiverWrapper(received, null));
            RtspVideoStreamMetadata video = received.video.get(30, TimeUnit.SECONDS);
            assertEquals(Codec.JPEG, video.codec);
            assertEquals(32, video.frameSize.width);
            // The first key frame must be exactly the JPEG's size, so the boundary and the CRLF
            // after each part are not counted in.
            assertEquals(jpeg.size(), received.keyFrame.get(30, TimeUnit.SECONDS));
        } finally {
            ivr.shutdown();
            group.shutdownGracefully();
        }
    }

    /**
     * Each transport name becomes an input's name, the "/cam-" suffix of its URI and its transport
     * setting, all on one port.
     */
    private static IvrPlatformConfigDto config(int port, String... transports) {
        IvrPlatformConfigDto config = new IvrPlatformConfigDto();
        config.avInputs = new ArrayList<>();
        for (String transport : List.of(transports)) {
            IvrPlatformConfigDto.AvInput input = new IvrPlatformConfigDto.AvInput();
            input.name = transport;
            input.primary = new IvrPlatformConfigDto.Stream();
            input.primary.type = "rtsp";
            input.primary.uri = "rtsp://127.0.0.1:" + port + "/cam-" + transport;
            input.primary.transport = transport;
            config.avInputs.add(input);
        }
        return config;
    }

    /** What a receiver was sent: the metadata, the size of the first key frame and of the first audio frame. */
    private static final class Received implements AvStreamReceiver {
        /**
         * A CompletableFuture keeps only its first completion and ignores later ones, so each
         * field holds the first value seen for the stream.
         */
        final CompletableFuture<RtspVideoStreamMetadata> video = new CompletableFuture<>();
        final CompletableFuture<RtspAudioStreamMetadata> audio = new CompletableFuture<>();
        final CompletableFuture<Integer> keyFrame = new CompletableFuture<>();
        final CompletableFuture<Integer> audioFrame = new CompletableFuture<>();

        @Override
        public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
            // One side of the metadata may be null, as with a stream without audio; that future
            // then stays pending.
            if (videoMeta != null) {
                video.complete(videoMeta);
            }
            if (audioMeta != null) {
                audio.complete(audioMeta);
            }
        }

        @Override
        public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            // Only key frames count, but every frame's meta is released whether or not it was a
            // key frame.
            if (frameMeta.iframe) {
                keyFrame.complete(frame.readableBytes());
            }
            frameMeta.release();
        }

        @Override
        public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            audioFrame.complete(frame.readableBytes());
            frameMeta.release();
        }

        @Override
        public void streamStopped(String error) {
            // Failing the frame futures ends any wait at once with the stop reason instead of a
            // timeout; futures already completed keep their values.
            keyFrame.completeExceptionally(new AssertionError("stopped: " + error));
            audioFrame.completeExceptionally(new AssertionError("stopped: " + error));
        }
    }
}
