package com.albenex.pss.avstream;

import com.albenex.pss.ivr.IvrPlatformConfigDto;
import com.albenex.pss.ivr.IvrPlatformManager;
import com.albenex.pss.ivr.input.LocalVideoInput;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.stubs.RtspCameraStandIn;
import com.albenex.pss.toolsupport.ToolProcess;
import io.netty.buffer.ByteBuf;
import io.netty.channel.nio.NioEventLoopGroup;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The in-vehicle recorder's RTSP camera input (stream type "rtsp" of IvrPlatformManager) against a stand-in camera
 * (the program's own RTSP server serving a short H.264 clip): over interleaved TCP and over UDP it describes, sets up
 * and plays the camera, and its receiver gets the clip's H.264 stream and a key frame.
 */
class RtspClientAvStreamTest {

    @Test
    void readsTheCameraOverTcpAndUdp() throws Exception {
        byte[] clip = getClass().getResourceAsStream("camera-clip.h264").readAllBytes();
        NioEventLoopGroup group = new NioEventLoopGroup(2);
        int port = ToolProcess.freePort();
        RtspCameraStandIn camera = new RtspCameraStandIn(port, clip, 10, group);
        IvrPlatformManager ivr = new IvrPlatformManager(group, null, null, null, true);
        try {
            IvrPlatformConfigDto config = new IvrPlatformConfigDto();
            config.avInputs = new ArrayList<>();
            for (String transport : List.of("tcp", "udp")) {
                IvrPlatformConfigDto.AvInput input = new IvrPlatformConfigDto.AvInput();
                input.name = transport;
                input.primary = new IvrPlatformConfigDto.Stream();
                input.primary.type = "rtsp";
                input.primary.uri = "rtsp://127.0.0.1:" + port + "/cam-" + transport;
                input.primary.transport = transport;
                config.avInputs.add(input);
            }
            ivr.configure(config, null);
            assertEquals(2, ivr.getInputs().size());
            for (LocalVideoInput input : ivr.getInputs()) {
                CompletableFuture<RtspVideoStreamMetadata> meta = new CompletableFuture<>();
                CompletableFuture<Integer> keyFrame = new CompletableFuture<>();
                input.getPrimaryStream().addStreamReceiver(new AvStreamReceiverWrapper(new AvStreamReceiver() {
                    @Override
                    public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
                        meta.complete(videoMeta);
                    }

                    @Override
                    public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
                        if (frameMeta.iframe) {
                            keyFrame.complete(frame.readableBytes());
                        }
                        frameMeta.release();
                    }

                    @Override
                    public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
                        frameMeta.release();
                    }

                    @Override
                    public void streamStopped(String error) {
                        keyFrame.completeExceptionally(new AssertionError("stopped: " + error));
                    }
                }, null));
                RtspVideoStreamMetadata video = meta.get(30, TimeUnit.SECONDS);
                assertEquals(Codec.H264, video.codec, input.getName());
                assertEquals(64, video.frameSize.width, input.getName());
                assertTrue(keyFrame.get(30, TimeUnit.SECONDS) > 0, input.getName());
                assertEquals(null, input.getPrimaryStream().getError(), input.getName());
            }
        } finally {
            ivr.shutdown();
            camera.close();
            group.shutdownGracefully();
        }
    }
}
