/*
 * Records one or more RTSP streams into QuickTime .mov files. record opens the output file, starts
 * the RTSP client and sends DESCRIBE. handleSessionDescription builds a depacketizer for each
 * video or audio track and queues their SETUP requests, which run one at a time so later ones
 * reuse the session id from the first reply. When every setup has finished, startRtspPlayback
 * creates the incremental MP4 builder and sends PLAY, and parseRtpInfo aligns sequence numbers and
 * timestamps. Depacketized frames are appended under mp4mutex and flushed to the file until stop
 * finishes the file, closes sockets and sends TEARDOWN.
 */
package com.albenex.pss.ivr.test;

import com.albenex.pss.avstream.timing.NoopTimestampConditioner;
import com.albenex.pss.ivr.input.LocalVideoInputAuth;
import com.albenex.pss.manager.webserver.rtsp.AvStreamError;
import com.albenex.pss.manager.webserver.rtsp.NettyRtpSocketFactory;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizer;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizerListener;
import com.albenex.pss.manager.webserver.rtsp.RtpSocket;
import com.albenex.pss.manager.webserver.rtsp.RtpSocketFactory;
import com.albenex.pss.manager.webserver.rtsp.RtspClient;
import com.albenex.pss.manager.webserver.rtsp.RtspRange;
import com.albenex.pss.manager.webserver.rtsp.RtspRtpInfo;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpMedia;
import com.albenex.pss.manager.webserver.rtsp.sdp.SessionDescription;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.mp4.ChunkingMdatAllocator;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.Mp4IncrementalBuilder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

public class RtspRecorder {
    private static final Log LOG = Log.makeLog();
    private static final DateUtil.ThreadsafeSimpleDateFormat DATE_FORMAT = new DateUtil.ThreadsafeSimpleDateFormat("yyyy-MM-dd'T'HHmmss");
    /**
     * Every frame timestamp is rescaled to this 90 kHz clock before indexing, and the MP4 builder
     * is created with the same timebase.
     */
    private static final int TIMEBASE = 90000;

    private String baseOutputName;
    private EventLoopGroup nettyEventLoopGroup;
    private InetSocketAddress clientAddress;
    private String clientPath;
    private FileChannel output;
    private RtspClient client;
    /**
     * Counts streams whose SETUP has not yet reported completion; playback starts only when it
     * drops back to zero.
     */
    private AtomicInteger pendingSetups = new AtomicInteger();
    /**
     * Taken from the first SETUP reply and passed with every later SETUP, PLAY and TEARDOWN.
     */
    private String clientSessionId;
    /**
     * Every RTP and RTCP socket handed to setupStreamComplete, kept so that closeSockets can
     * release them all together.
     */
    private ArrayList<RtpSocket> sockets = new ArrayList<>();
    /**
     * Stream setups waiting for the previous SETUP to complete, so each can pass the session id back.
     */
    private ArrayList<Runnable> queuedSetups = new ArrayList<>();
    /**
     * Holds the most recent setup failure; any failure stops playback once all setups have
     * reported.
     */
    private String setupError;
    private RtpDepacketizer videoDecoder;
    private RtpDepacketizer audioDecoder;
    private RtspAudioStreamMetadata audioMeta;
    private RtspVideoStreamMetadata videoMeta;
    private SdpMedia videoMedia;
    private SdpMedia audioMedia;
    /**
     * Guards mp4Builder and output between the depacketizer frame callbacks and stop, which run on
     * different threads.
     */
    private Object mp4mutex = new Object();
    private Mp4IncrementalBuilder mp4Builder;

    public RtspRecorder(EventLoopGroup nettyEventLoopGroup, String baseOutputName, URI uri) throws FileNotFoundException {
        this.nettyEventLoopGroup = nettyEventLoopGroup;
        this.baseOutputName = baseOutputName;

        // When the URI has no port, getPort returns -1 and the standard RTSP port 554 is used.
        clientAddress = new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 554 : uri.getPort());
        clientPath = uri.getPath();
    }

    public void record() throws IOException {
        // The name is the base name, a dash, the current time in DATE_FORMAT and ".mov", for
        // example rec-1-<time>.mov.
        File f = new File(baseOutputName+"-" + DATE_FORMAT.format(new Date()) + ".mov");
        // WRITE and CREATE without TRUNCATE_EXISTING: an existing file with this name is opened
        // without truncation, and writes start at offset 0.
        output = FileChannel.open(f.toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE);
        LOG.info("Writing to %s", f.getCanonicalFile());
        client = createRtspClient();
        client.start();
        // The reply arrives asynchronously, and the rest of the setup chain runs from
        // handleSessionDescription.
        client.describe(this::handleSessionDescription);
    }

    public void stop() {
        try {
            synchronized (mp4mutex) {
                if (mp4Builder != null) {
                    // mdatComplete must come before the final flush so the closing bytes reach the
                    // channel before it is closed.
                    mp4Builder.mdatComplete();
                    flushMp4Builder();
                    mp4Builder = null;
                }
                if (output != null) {
                    output.close();
                    output = null;
                }
                closeSockets();

                // TEARDOWN is sent only if a SETUP returned a session id, and the client is
                // stopped from the TEARDOWN callback.
                if (clientSessionId != null) {
                    client.teardown(clientSessionId, error -> {
                        if (error == null) {
                            LOG.info("Stopped RTSP connection");
                        } else {
                            LOG.error("Error tearing down RTPS connection %s", error);
                        }
                        client.stop();
                        client = null;
                    });
                }
            }
        } catch (Throwable t) {
            LOG.error(t, "Error stopping recording");
        }
    }

    private void handleSessionDescription(String sdpStr, AvStreamError error) {
        // A null or empty description is treated as a failure, and no streams are set up.
        if (StringUtil.isEmpty(sdpStr)) {
            rtspError("No session description");
        } else {
            LOG.info("%s SDP: %s", baseOutputName, sdpStr);

            SessionDescription sd = SessionDescription.fromString(sdpStr);
            videoMedia = sd.getMedia("video");
            audioMedia = sd.getMedia("audio");
            setupError = null;

            if (videoMedia != null) {
                // A video track whose metadata cannot be built is logged and skipped, so the
                // recording continues with audio only.
                videoMeta = videoMedia.toVideoStreamMetadata(null);
                if (videoMeta != null) {
                    videoDecoder = videoMeta.createDepacketizer(new NoopTimestampConditioner());
                    videoDecoder.setListener(new RtpDepacketizerListener() {
                        @Override
                        public void metadataUpdated(VideoStreamMetadata videoMeta, AudioStreamMetadata audioMeta) {
                        }

                        @Override
                        public void receiveFrame(RtspFrameMeta f, ByteBuf d) {
                            synchronized (mp4mutex) {
                                if (mp4Builder != null) {
                                    // Rescales the timestamp from the stream clock to 90 kHz; with
                                    // a clock of 90000 it is unchanged. The long cast keeps the
                                    // multiplication from overflowing int.
                                    mp4Builder.addVideoIndexEntry(f.timestamp * (long) TIMEBASE / videoMeta.clock, d.readableBytes(), 0, d.readableBytes(), f.iframe);
                                    mp4Builder.addMdatData(d);
                                    flushMp4Builder();
                                }
                            }
                            // The frame is released even when no builder exists, either before
                            // PLAY or after stop.
                            f.release();
                        }

                        @Override
                        public void streamSyncLost(String message) {
                        }
                    });
                    // The counter is raised before the setup is queued, so the count covers every
                    // queued stream before any of them completes.
                    pendingSetups.incrementAndGet();
                    queuedSetups.add(() -> setupStream(videoMedia, videoDecoder));
                } else {
                    LOG.info("Failed to decode video meta");
                }
            }
            if (audioMedia != null) {
                audioMeta = audioMedia.toAudioStreamMetadata();
                if (audioMeta != null) {
                    audioDecoder = audioMeta.createDepacketizer(new NoopTimestampConditioner());
                    audioDecoder.setListener(new RtpDepacketizerListener() {
                        @Override
                        public void metadataUpdated(VideoStreamMetadata videoMeta, AudioStreamMetadata audioMeta) {
                        }

                        @Override
                        public void receiveFrame(RtspFrameMeta f, ByteBuf d) {
                            synchronized (mp4mutex) {
                                if (mp4Builder != null) {
                                    // The audio clock is usually the sample rate: at 48000 Hz, a
                                    // timestamp of 48000 becomes 90000, which is one second.
                                    mp4Builder.addAudioIndexEntry(f.timestamp * (long) TIMEBASE / audioMeta.clock, d.readableBytes(), 0, d.readableBytes());
                                    mp4Builder.addMdatData(d);
                                    flushMp4Builder();
                                }
                            }
                            f.release();
                        }

                        @Override
                        public void streamSyncLost(String message) {
                        }
                    });
                    pendingSetups.incrementAndGet();
                    queuedSetups.add(() -> setupStream(audioMedia, audioDecoder));
                } else {
                    LOG.info("Failed to decode audio meta");
                }
            }
            // Only the first queued setup starts here; setupStreamComplete starts each following
            // one. If neither track decoded, nothing is queued and PLAY is never sent.
            if (!queuedSetups.isEmpty()) queuedSetups.remove(0).run();
        }
    }

    private void setupStream(SdpMedia media, RtpDepacketizer decoder) {
        RtspTransportScheme transportScheme = new RtspTransportScheme();
        // The RTP socket feeds the depacketizer. The RTCP socket below gets no decoder.
        RtpSocket rtpSocket = createRtpSocket(decoder);
        if (rtpSocket == null) {
            // Every failure path still calls setupStreamComplete so the pending count drops and
            // the chain does not stall.
            setupStreamComplete("failed to create RTP socket", null, null);
            return;
        }
        // Local ports are only known asynchronously, so the SETUP is sent from inside both port
        // callbacks.
        rtpSocket.getPortAsync(rtpPort -> {
            transportScheme.clientRtpPort(rtpPort);

            RtpSocket rtcpSocket = createRtpSocket(null);
            if (rtcpSocket == null) {
                setupStreamComplete("failed to create RTCP socket", rtpSocket, null);
                return;
            }
            rtcpSocket.getPortAsync(rtcpPort -> {
                transportScheme.clientRtcpPort(rtcpPort);

                // The track is addressed as "/" plus its SDP control name. The first request sends
                // a null session id.
                client.setup("/" + media.controlName, transportScheme, clientSessionId, (sessionId, transport, connectionError) -> {
                    LOG.info("Set up %s/%s RTSP.  Session: %s transport: %s", baseOutputName, media.type, sessionId, transport);

                    // Only the first reply's session id is kept; later replies are expected to
                    // repeat it.
                    if (clientSessionId == null) clientSessionId = sessionId;

                    String error = null;
                    if (connectionError != null || transport == null) {
                        error = "setup failed: " + connectionError;
                    } else if (transport.getServerRtpPort() == null) {
                        error = "no client video RTP port provided";
                    } else {
                        // The RTP socket is connected to the RTSP server's host at the server port
                        // from the Transport reply. RTCP is connected only if the server gave a
                        // port for it.
                        rtpSocket.connect(clientAddress.getAddress(), transport.getServerRtpPort());

                        if (transport.getServerRtcpPort() != null) {
                            rtcpSocket.connect(clientAddress.getAddress(), transport.getServerRtcpPort());
                        }
                    }

                    setupStreamComplete(error, rtpSocket, rtcpSocket);
                });
            });
        });
    }

    private void setupStreamComplete(String error, RtpSocket rtpSocket, RtpSocket rtcpSocket) {
        if (rtpSocket != null) sockets.add(rtpSocket);
        if (rtcpSocket != null) sockets.add(rtcpSocket);
        if (error != null) setupError = error;

        // Example with video and audio: the count starts at 2. The video completion brings it to 1
        // and starts the audio setup, and the audio completion brings it to 0 and starts PLAY.
        if (pendingSetups.decrementAndGet() == 0) {
            if (setupError != null) {
                rtspError(setupError);
            } else {
                // all streams are now set up. Start playback.
                startRtspPlayback();
            }
        } else if (!queuedSetups.isEmpty()) {
            // The next stream is set up only now, so it can pass the session id back.
            queuedSetups.remove(0).run();
        }
    }

    private void startRtspPlayback() {
        mp4Builder = new Mp4IncrementalBuilder(Mp4Builder.FileType.MOV, new ChunkingMdatAllocator(), TIMEBASE, false);
        // The second argument is the frame duration in 90 kHz ticks: 25 fps gives 90000/25 = 3600,
        // and an fps below 1 gives 0.
        if (videoDecoder != null) mp4Builder.setVideoMeta(videoMeta, videoMeta.fps < 1 ? 0 : (int)(TIMEBASE / videoMeta.fps));
        if (audioDecoder != null) mp4Builder.setAudioMeta(audioMeta);
        // Writes out whatever bytes the builder has already produced, before any frame data
        // arrives.
        flushMp4Builder();

        // Requests an open-ended range from normal play time 0.
        client.play(clientSessionId, RtspRange.NPT(0.0, null).toString(), (rtpInfo, error) -> {
            LOG.info("%s: Play result: %s %s", baseOutputName, rtpInfo, error);

            if (error != null) {
                rtspError(error);
                return;
            }

            parseRtpInfo(rtpInfo);
        });
    }

    /**
     * Drains every buffer the builder has ready. A write error is logged and ends the RTSP session
     * through rtspError.
     */
    private void flushMp4Builder() {
        try {
            ByteBuffer bb;
            while ((bb = mp4Builder.poll()) != null) {
                output.write(bb);
            }
        } catch (IOException e) {
            LOG.error(e, "Error flushing MP4 file");
            rtspError(e.getMessage());
        }
    }

    private void parseRtpInfo(String rtpInfo) {
        RtspRtpInfo info = RtspRtpInfo.fromHeader(rtpInfo);
        // Matches RTP-Info entries to tracks by their SDP control names. A track missing from the
        // header keeps its depacketizer defaults.
        RtspRtpInfo.Entry video = videoMedia == null ? null : info.findEntry(videoMedia.controlName);
        RtspRtpInfo.Entry audio = audioMedia == null ? null : info.findEntry(audioMedia.controlName);
        if (video != null && videoDecoder != null) {
            if (video.seqNo != null) videoDecoder.setInitialSeqNo(video.seqNo);
            // The negated RTP-Info timestamp is passed as the adjustment; an rtptime of 3000 gives
            // -3000.
            if (video.timestamp != null) videoDecoder.setTimestampAdjust(-video.timestamp.intValue());
            LOG.info("RTP-Info: video: devbase=%s", video.timestamp);
        }
        if (audio != null && audioDecoder != null) {
            if (audio.seqNo != null) audioDecoder.setInitialSeqNo(audio.seqNo);
            if (audio.timestamp != null) audioDecoder.setTimestampAdjust(-audio.timestamp.intValue());
            LOG.info("RTP-Info: audio: devbase=%s", audio.timestamp);
        }
    }

    /**
     * Stops the client and closes the sockets, but leaves the builder and output file for stop to
     * finish.
     */
    private void rtspError(String error) {
        LOG.error("%s: RTSP error %s", baseOutputName, error);

        if (client != null) client.stop();
        closeSockets();
    }

    private RtspClient createRtspClient() {
        RtspClient client = new RtspClient(nettyEventLoopGroup, clientAddress, clientPath, clientPath, null);
        client.setAuth(new LocalVideoInputAuth("root", "PASSWORD_PLACEHOLDER"));
        return client;
    }

    private void closeSockets() {
        // Closes every socket collected so far, then clears the list so a later call does not
        // close them again.
        for (RtpSocket socket : sockets) socket.close();
        sockets.clear();
    }

    /**
     * Any exception from the factory is logged and turned into null, which setupStream reports as
     * a setup failure.
     */
    private RtpSocket createRtpSocket(RtpDepacketizer decoder) {
        RtpSocketFactory socketFactory = new NettyRtpSocketFactory(nettyEventLoopGroup);
        try {
            return socketFactory.createClientSocket(decoder, 14000);
        } catch (Throwable t) {
            LOG.error(t, "Failed to create RTP socket");
            return null;
        }
    }

    /**
     * Each argument is an RTSP URI. The recorders are named rec-1, rec-2 and so on, share one
     * event loop group, and record for five seconds before being stopped.
     */
    public static void main(String[] rtspSources) {
        NioEventLoopGroup workerGroup = null;
        try {
            workerGroup = new NioEventLoopGroup();
            int i = 1;
            ArrayList<RtspRecorder> recorders = new ArrayList<>();
            for (String rtspSource : rtspSources) {
                URI uri = new URI(rtspSource);
                RtspRecorder recorder = new RtspRecorder(workerGroup, "rec-" + i++, uri);
                recorders.add(recorder);
                recorder.record();
            }
            // i starts at 1 and is incremented once per source, so i - 1 is the number of
            // recorders started.
            LOG.info("Started %s recorders", i - 1);
            Thread.sleep(5000);
            LOG.info("Stopping recorders");
            for (RtspRecorder recorder : recorders) recorder.stop();
        } catch (Throwable t) {
            LOG.error(t, "Error in RTSP recorder");
        } finally {
            LOG.info("Stopped");
            // Shuts down the shared event loop, which ends every recorder's network activity.
            workerGroup.shutdownGracefully();
        }
    }


}
