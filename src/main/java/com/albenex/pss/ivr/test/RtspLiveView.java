/*
 * Serves live views of RTSP video sources to browsers as web socket streams of JPEG images on a
 * fixed port. A web socket opened at /view/N is bound to the Nth source URI, counting from 1. Each
 * socket then runs its own RTSP client through a fixed asynchronous chain: DESCRIBE, parse the SDP
 * for video, build a depacketizer, SETUP with a local RTP/RTCP socket pair, then PLAY. JPEG video
 * frames are forwarded as binary messages as they arrive; other codecs are decoded and re-encoded
 * to JPEG through a codec pipeline first. A close, an error, a failed send, or a failed setup step
 * calls shutdown, which tears down that socket's client, session, sockets and pipeline.
 */
package com.albenex.pss.ivr.test;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.avstream.timing.NoopTimestampConditioner;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.rtsp.AvStreamError;
import com.albenex.pss.manager.webserver.rtsp.NettyRtpSocketFactory;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizer;
import com.albenex.pss.manager.webserver.rtsp.RtpDepacketizerListener;
import com.albenex.pss.manager.webserver.rtsp.RtpSocket;
import com.albenex.pss.manager.webserver.rtsp.RtpSocketFactory;
import com.albenex.pss.manager.webserver.rtsp.RtspClient;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpMedia;
import com.albenex.pss.manager.webserver.rtsp.sdp.SessionDescription;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.CodecPipelineListener;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.VideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.nio.NioEventLoopGroup;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeRequest;
import org.eclipse.jetty.ee10.websocket.server.JettyServerUpgradeResponse;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketCreator;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.ee10.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.ee10.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ScheduledExecutorScheduler;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

/**
 * Test server which serves RTSP streams via a live web view.
 */
public class RtspLiveView {
    private static final Log LOG = Log.makeLog();

    // Fixed port to listen on
    private static final int LISTEN_PORT = 9090;

    /**
     * Shared Netty event loop that runs every RTSP client and every RTP/RTCP socket this server
     * creates.
     */
    private final NioEventLoopGroup workerGroup;
    /**
     * Source URIs in command-line order; the number in /view/N indexes this list starting at 1.
     */
    private final ArrayList<URI>    sources;
    /**
     * Used only to build transcoding pipelines when a source's video is not JPEG.
     */
    private final CodecManager      codecManager;
    private Server webServer;

    /**
     * Builds the Jetty server on a daemon pool of at most 8 threads, so the server alone never
     * keeps the JVM alive. Handlers and connectors are attached later in start. setStopAtShutdown
     * makes Jetty stop the server when the JVM shuts down.
     */
    public RtspLiveView(NioEventLoopGroup workerGroup, CodecManager codecManager, ArrayList<URI> sources) {
        this.workerGroup = workerGroup;
        this.codecManager = codecManager;
        this.sources = sources;
        QueuedThreadPool threadPool = new QueuedThreadPool();
        threadPool.setDaemon(true);
        threadPool.setMaxThreads(8);
        threadPool.setName("WebServerController");
        webServer = new Server(threadPool);
        // The scheduler also uses daemon threads, for the same reason as the pool.
        webServer.addBean(new ScheduledExecutorScheduler("WebServerController-sch", true));
        webServer.setStopAtShutdown(true);
    }

    /**
     * Call once after construction; the handler and connector must be in place before
     * webServer.start() begins accepting connections on LISTEN_PORT.
     */
    public void start() throws Exception {
        // Setup Embedded Webserver Handlers and Connectors
        Handler handler = createWebserverHandler();
        webServer.setHandler(handler);
        webServer.setConnectors(new Connector[] { createListConnector() });
        webServer.start();
    }

    private Handler createWebserverHandler() {
        ServletContextHandler contextHandler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        // Web socket live view, one per source
        contextHandler.addServlet(new ServletHolder(new MyWebsocketServlet()), "/view/*");
        // Installs Jetty's web socket support on this context; without it, the servlet above
        // cannot upgrade requests.
        JettyWebSocketServletContainerInitializer.configure(contextHandler, null);
        return contextHandler;
    }

    private ServerConnector createListConnector() throws IOException {
        // One acceptor thread and one selector thread; both come out of the 8-thread pool set in
        // the constructor.
        ServerConnector connector = new ServerConnector(webServer, 1, 1);
        connector.setHost(null); // all available
        connector.setPort(LISTEN_PORT);
        return connector;
    }

    private class MyWebsocketServlet extends JettyWebSocketServlet {
        private static final long serialVersionUID = 6204840787802901656L;

        public void configure(JettyWebSocketServletFactory factory) {
            // A web socket with no traffic for 5 seconds is closed by Jetty, which ends its RTSP
            // session through the listener callbacks.
            factory.setIdleTimeout(Duration.ofMillis(5000));

            factory.setCreator(new JettyWebSocketCreator() {
                public Object createWebSocket(JettyServerUpgradeRequest request, JettyServerUpgradeResponse resp) {
                    // Only the last path segment is used. For example, "/view/2" becomes "2", is
                    // parsed as 2, and becomes index 1, which is the second source.
                    String path = request.getHttpServletRequest().getRequestURI();
                    int lastSlash = path.lastIndexOf('/');
                    if (lastSlash != -1) {
                        path = path.substring(lastSlash+1);
                    }

                    int index;
                    try {
                        index = Integer.parseInt(path);
                    }
                    catch (NumberFormatException e) {
                        // Mapping bad input to 0 makes it -1 after the decrement below, so
                        // "/view/abc" and "/view/0" both fail the range check.
                        index = 0; // Not a number, rejected below
                    }
                    --index; // Make zero-based

                    // First, see if we know about this path
                    if (index >= 0 && index < sources.size()) {
                        return new LiveViewWebSocket(sources.get(index));
                    }

                    LOG.info("Rejected WS for path %s", path);
                    // Returning null means no web socket is created for this request.
                    return null;
                }
            });
        }
    }

    /**
     * Shared by all sockets; gives each connection a distinct log id, starting at 1.
     */
    private static AtomicInteger nextId = new AtomicInteger();

    /**
     * Holds the state of one browser connection and its RTSP session. AutoDemanding has Jetty read
     * the next frame automatically after each callback, so the handlers below never request more
     * data.
     */
    public class LiveViewWebSocket implements Session.Listener.AutoDemanding {
        private int id;
        private URI uri;
        private InetSocketAddress clientAddress;
        private Session session;
        private RtspClient client;
        /**
         * Sockets are added here only when setupStreamComplete runs, so shutdown can close every
         * socket created during setup.
         */
        private ArrayList<RtpSocket> sockets = new ArrayList<RtpSocket>();
        private RtpDepacketizer videoDecoder;
        private RtspVideoStreamMetadata videoMeta;
        private SdpMedia videoMedia;
        /**
         * Null until the first SETUP reply; after that it is reused for any further SETUP and for
         * PLAY.
         */
        private String clientSessionId;
        private VideoCodecPipeline videoPipeline;
        /**
         * Increasing frame counter passed to the transcoding pipeline, one value per frame fed in.
         */
        private int frameNo;

        LiveViewWebSocket(URI rtspUri) {
            id = nextId.incrementAndGet();
            uri = rtspUri;
            // Port 554 is used when the URI omits a port (getPort() returns -1).
            clientAddress = new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 554 : uri.getPort());
            LOG.info("%s: web socket created for %s", id, rtspUri);
        }

        @Override
        public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
            LOG.info("%s: web socket rx binary %s", id, payload.remaining());
            // Incoming binary data is ignored; the callback is still completed so Jetty keeps
            // reading.
            callback.succeed();
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            LOG.info("%s: web socket close", id);
            shutdown();
        }

        @Override
        public void onWebSocketOpen(Session session) {
            LOG.info("%s: web socket connect", id);
            this.session = session;
            // The session is stored before RTSP starts, so frames sent later find it. DESCRIBE's
            // reply drives the rest of the setup through handleSessionDescription.
            client = createRtspClient();
            client.start();
            client.describe(this::handleSessionDescription);
        }

        private RtspClient createRtspClient() {
            // Makes sure the path starts with "/", then passes it as both path arguments of the
            // client.
            String clientPath = uri.getPath().startsWith("/") ? uri.getPath() : "/" + uri.getPath();
            return new RtspClient(workerGroup, clientAddress, clientPath, clientPath, null);
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            // Errors end the RTSP session the same way a normal close does.
            LOG.error(cause, "%s: web socket error", id);
            shutdown();
        }

        @Override
        public void onWebSocketText(String message) {
            LOG.info("%s: web socket rx text: %s", id, message);
        }

        /**
         * Can run several times for one connection (close, error, failed send, setup failure). The
         * session is cleared before close(), so the onWebSocketClose that close() may raise
         * re-enters with a null session and does not close it again. The socket list is cleared
         * for the same reason. A null session also makes later sends fail and stops
         * setupStreamComplete from sending PLAY.
         */
        private void shutdown() {
            if (client != null) {
                client.stop();
            }
            if (session != null) {
                Session closing = session;
                session = null;
                closing.close();
            }
            for (RtpSocket socket : sockets) {
                socket.close();
            }
            sockets.clear();
            if (videoPipeline != null) {
                videoPipeline.dispose();
            }
        }

        /**
         * Only the SDP text decides success; the error argument is not read. An empty description,
         * SDP without video media, or video metadata that is not recognized each shut the
         * connection down.
         */
        private void handleSessionDescription(String sdpStr, AvStreamError error) {
            if (StringUtil.isEmpty(sdpStr)) {
                LOG.info("No session description");
                shutdown();
                return;
            }
            LOG.info("%s SDP: %s", id, sdpStr);
            SessionDescription sd = SessionDescription.fromString(sdpStr);
            videoMedia = sd.getMedia("video");
            if (videoMedia == null) {
                LOG.info("%s No video media in SDP", id);
                shutdown();
                return;
            }
            videoMeta = videoMedia.toVideoStreamMetadata(null);
            if (videoMeta == null) {
                LOG.info("%s Video media not recognized from SDP", id);
                shutdown();
                return;
            }
            // The depacketizer rebuilds frames from RTP packets. Its listener is attached below
            // before setupStream creates the socket that feeds it, so it is in place before any
            // packet arrives.
            videoDecoder = videoMeta.createDepacketizer(new NoopTimestampConditioner());

            if (videoMeta.codec == Codec.JPEG) {
                videoDecoder.setListener(new RtpDepacketizerListener() {
                    @Override
                    public void receiveFrame(RtspFrameMeta meta, ByteBuf frame) {
                        // JPEG frames go to the browser unchanged. meta::release runs once the
                        // send finishes, whether it succeeds or fails.
                        sendJpeg(frame, meta::release);
                    }

                    @Override
                    public void metadataUpdated(VideoStreamMetadata videoMeta, AudioStreamMetadata audioMeta) {}

                    @Override
                    public void streamSyncLost(String message) {
                    }
                });
            }
            else {
                LOG.warn("%s !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", id);
                LOG.warn("%s !!!!!!!!!!!!  Video media not JPEG !!!!!!!!!!!!!!!", id);
                LOG.warn("%s !!!!!!!!!!!!  Transcoding to JPEG  !!!!!!!!!!!!!!!", id);
                LOG.warn("%s !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!", id);
                // Computes the transcode target from the source metadata, with a horizontal-flip
                // transform and JPEG as the output codec. The two log lines that follow compare
                // the source frame size with the final width and height.
                VideoCodecValues vcodecValues = VideoCodecValues.compute(videoMeta, false,
                        new VideoCropAndTransform(SimpleTransformMatrix.HFLIP, null),
                        new ClientCodecParams(PlayQuality.STANDARD, 640, false, "", null, true),
                        25, Codec.JPEG);
                LOG.info("%s Vmeta: %s", id, videoMeta.frameSize);
                LOG.info("%s VCV: %sx%s", id, vcodecValues.finalWidth, vcodecValues.finalHeight);

                // Setup a video codec pipeline to transcode the video
                videoPipeline = new VideoCodecPipeline(
                        new CodecPipelineListener() {
                            @Override
                            public void setError(int httpErrorCode, String error) {
                                LOG.info("%s Video pipeline error %s", id, error);
                                // Any pipeline error ends the whole connection.
                                shutdown();
                            }
                            @Override
                            public void beforeWriteProcessedFrame(boolean isAudio, DataWrittenListener beforeDataWritten) {}
                            @Override
                            public void handleProcessedFrame(ByteBuffer processedFrame, FrameFlags flags, double srcTimestamp, int frameSeqNo, DataWrittenListener dwl) {
                                // Frame has been processed
                                sendJpeg(Unpooled.wrappedBuffer(processedFrame), () -> { if (dwl != null) dwl.dataWritten(); });
                            }
                            @Override
                            public void handleLastDecodeFrameComplete(boolean isAudio) {}
                            @Override
                            public void encoderReady(boolean isAudio) {}
                        },
                        codecManager, vcodecValues, 0.0, false, true, false, 0.0, 0.0);
                // A decode path matching the source metadata must be selected before any frames
                // are processed.
                videoPipeline.selectDecodePath(videoPipeline.createDecodePath(videoMeta));

                videoDecoder.setListener(new RtpDepacketizerListener() {
                    @Override
                    public void receiveFrame(RtspFrameMeta meta, ByteBuf frame) {
                        // Each depacketized frame goes to the pipeline with the next frameNo and
                        // its keyframe flag; meta::release runs when the pipeline is done with it.
                        // Without a pipeline, the meta is released at once so nothing is held.
                        if (videoPipeline != null) {
                            videoPipeline.processFrame(0, IoUtil.toBuffer(frame), meta.iframe,
                                    FilterFrameInfo.create(frameNo++), meta::release);
                        }
                        else {
                            meta.release();
                        }
                    }
                    @Override
                    public void metadataUpdated(VideoStreamMetadata videoMeta, AudioStreamMetadata audioMeta) {}
                    @Override
                    public void streamSyncLost(String message) {}
                });
            }
            setupStream(videoMedia, videoDecoder);
        }

        /**
         * onComplete runs exactly once, after success or failure. A failure also shuts the
         * connection down, but is logged only while the session is still open, so sends cut off by
         * a close do not log errors.
         */
        private void sendJpeg(ByteBuf jpeg, Runnable onComplete) {
            sendBytes(jpeg, new Callback() {
                @Override
                public void succeed() {
                    onComplete.run();
                }
                @Override
                public void fail(Throwable x) {
                    if (session != null)
                        LOG.error(x, "%s: failed to send JPEG", id);
                    onComplete.run();
                    shutdown();
                }
            });
        }

        /**
         * A ByteBuf may expose several NIO buffers, for example a composite of three parts. Parts
         * 0 and 1 go out as non-final partial messages with Callback.NOOP, and part 2 is marked
         * final and carries cb, so the browser receives one binary message and cb fires once.
         * Exceptions thrown while sending are routed to cb.fail.
         */
        private void sendBytes(ByteBuf bytes, Callback cb) {
            if (session == null) {
                cb.fail(new IOException("session closed"));
            }
            else {
                try {
                    // Send each NIO buffer as a partial binary message, the last
                    // one marked final.
                    ByteBuffer[] buffers = bytes.nioBuffers();
                    for (int i = 0; i < buffers.length; i++) {
                        boolean last = i == buffers.length - 1;
                        session.sendPartialBinary(buffers[i], last, last ? cb : Callback.NOOP);
                    }
                }
                catch (Throwable t) {
                    cb.fail(t);
                }
            }
        }

        /**
         * Runs as a chain of asynchronous steps. It creates the RTP socket bound to the
         * depacketizer and waits for its local port, then creates an RTCP socket with no decoder
         * and waits for that port. It then sends SETUP offering both ports, and finally connects
         * the sockets to the server's ports. Every outcome, including early failures, ends in
         * setupStreamComplete, so any socket created so far is tracked and later closed.
         */
        private void setupStream(SdpMedia media, RtpDepacketizer decoder) {
            RtspTransportScheme transportScheme = new RtspTransportScheme();
            RtpSocket rtpSocket = createRtpSocket(decoder);
            if (rtpSocket == null) {
                setupStreamComplete("failed to create RTP socket", null, null);
                return;
            }
            rtpSocket.getPortAsync((rtpPort) -> {
                transportScheme.clientRtpPort(rtpPort);
                RtpSocket rtcpSocket = createRtpSocket(null);
                if (rtcpSocket == null) {
                    setupStreamComplete("failed to create RTCP socket", rtpSocket, null);
                    return;
                }
                rtcpSocket.getPortAsync((rtcpPort) -> {
                    transportScheme.clientRtcpPort(rtcpPort);
                    // The media's control name from the SDP, prefixed with "/", selects the track
                    // to set up.
                    client.setup("/" + media.controlName, transportScheme, clientSessionId, (sessionId,transport,connectionError) -> {
                        LOG.info("%s Set up %s/%s RTSP.  Session: %s transport: %s", id, uri, media.type, sessionId, transport);
                        if (clientSessionId == null) {
                            // First time through, set session returned by server
                            clientSessionId = sessionId;
                        }
                        String error = null;
                        if (connectionError != null || transport == null) {
                            // A missing transport is treated as a failure even when no connection
                            // error is reported.
                            error = "setup failed: " + connectionError;
                        }
                        else if (transport.getServerRtpPort() == null) {
                            error = "no client video RTP port provided";
                        }
                        else {
                            // Both sockets connect to the same host as the RTSP connection, at the
                            // ports the server returned. The RTCP socket is connected only if the
                            // server supplied an RTCP port.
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

        /**
         * Sockets are registered first so shutdown closes them even on error. If the web socket
         * was closed while the asynchronous setup was running, this counts as an error, so PLAY is
         * never sent for a viewer that has already gone.
         */
        private void setupStreamComplete(String error, RtpSocket rtpSocket, RtpSocket rtcpSocket) {
            if (rtpSocket != null) {
                sockets.add(rtpSocket);
            }
            if (rtcpSocket != null) {
                sockets.add(rtcpSocket);
            }
            if (error == null && session == null) {
                error = "web socket closed";
            }
            if (error != null) {
                LOG.info("%s: setup error %s", id, error);
                shutdown();
            }
            else {
                // Start the RTSP session
                client.play(clientSessionId, "0-", (rtpInfo, playError) -> {
                    LOG.info("%s: Play result: %s %s", id, rtpInfo, playError);
                    if (playError != null) {
                        shutdown();
                        return;
                    }
                });
            }
        }

        /**
         * A new factory is built for each socket. Any creation failure is logged and turned into
         * null, which setupStream reports as a setup error.
         */
        private RtpSocket createRtpSocket(RtpDepacketizer decoder) {
            RtpSocketFactory socketFactory = new NettyRtpSocketFactory(workerGroup);
            try {
                return socketFactory.createClientSocket(decoder, 13000);
            }
            catch (Throwable t) {
                LOG.error(t, "Failed to create RTP socket");
                return null;
            }
        }
    }

    /**
     * Each argument is an RTSP URI; argument order defines /view/1, /view/2, and so on. A
     * malformed URI throws, and the catch below logs it.
     */
    public static void main(String[] rtspSources) {
        NioEventLoopGroup workerGroup = null;
        CodecManager codecManager = null;
        try {
            workerGroup = new NioEventLoopGroup();
            codecManager = new CodecManager(1, OsUtil.getCodecServerExe(), OsUtil.getRedactionFontDir(), null, false);

            ArrayList<URI> sources = new ArrayList<>();
            for (String rtspSource : rtspSources) {
                URI uri = new URI(rtspSource);
                sources.add(uri);
            }

            RtspLiveView server = new RtspLiveView(workerGroup, codecManager, sources);

            server.start();

            // The main thread sleeps for one hour (60*60*1000 ms) to keep the process alive, since
            // Jetty's threads are daemons. The finally block then shuts down the shared event
            // loop.
            Thread.sleep(60*60*1000);
        }
        catch (Throwable t) {
            LOG.error(t, "Error in RTSP recorder");
        }
        finally {
            LOG.info("Stopped");
            workerGroup.shutdownGracefully();
        }
    }
}
