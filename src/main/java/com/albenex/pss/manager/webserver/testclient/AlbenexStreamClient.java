/*
 * Pushes one AvStream's H264 video and optional audio to a websocket server as binary packets, and
 * accepts audio back streams from that server. connect() attaches an AvStreamListener to the
 * stream switch through an AvStreamReceiverWrapper and opens an AlbenexStreamWebSocket. Once the
 * source has reported metadata and the socket is open, a JSON metadata text is sent. Frames the
 * listener has queued flow only after the server answers with a start message. All shared state is
 * guarded by one mutex, taken by stream callbacks, websocket callbacks and the scheduled reconnect
 * timeout. Socket errors and closes either reconnect with a fresh socket or tear everything down,
 * depending on autoReconnect.
 */
package com.albenex.pss.manager.webserver.testclient;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.AvStreamSwitch;
import com.albenex.pss.manager.logic.device.stream.AudioBackStreamStartDto;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamRxMessageDto;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspFrame;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.h264.H264ExtraData;

import io.netty.buffer.ByteBuf;
import io.netty.util.internal.StringUtil;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Streams audio and video over a websocket
 */
public class AlbenexStreamClient {

    /** Message prefix for starting audio back streaming */
    private static final String BACK_START_PREFIX = "backstart\n";

    /** Message prefix for stopping audio back streaming */
    private static final String BACK_STOP_PREFIX = "backstop\n";

    /**
     * Shared logger for the client and both inner classes.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Stream indices go into byte 2 of every media packet header and into the idx of the matching
     * metadata entry, so the server can match packets to streams.
     */
    private static final int VIDEO_STREAM_INDEX = 1;
    private static final int AUDIO_STREAM_INDEX = 2;

    /** Timebase of video frames sent by websocket client */
    private static final long VIDEO_TIMEBASE = 1000000;

    /**
     * Jetty client that opens each new AlbenexStreamWebSocket; a reconnect reuses it with a fresh
     * socket object.
     */
    private final WebSocketClient webClient;
    /**
     * Used only to schedule the end of the auto-reconnect window.
     */
    private final ScheduledExecutorService executor;

    /** Audio back streams list */
    private final List<AlbenexStreamRxMessageDto.AudioBackStream> audioBackStreams;

    /** Audio back streams handler */
    private final AudioBackStreamHandler audioBackStreamHandler;

    /**
     * Single lock for client, listener and socket state; Jetty send callbacks and incoming
     * websocket events run on other threads, so each of them takes this lock before touching
     * queues, flags or counters.
     */
    private final Object mutex = new Object();

    /**
     * The listener is registered on this switch once and stays there across reconnects; setSource
     * only changes which source feeds it.
     */
    private AvStreamSwitch avStream = new AvStreamSwitch("albenex-stream-client");
    /**
     * Each call to connect() bumps this counter, so a pending timeout can tell that a newer
     * connect() has superseded it.
     */
    private int connectSeqNo;

    private URI target;
    private boolean autoReconnect;

    /**
     * Created lazily by connect() and discarded by a non-retry failure, so after shutdown a new
     * connect() builds a fresh listener and wrapper.
     */
    private AvStreamListener streamListener;
    private AvStreamReceiverWrapper streamListenerWrapper;
    private AlbenexStreamWebSocket clientSocket;
    private AvStreamConstraints streamConstraints;

    /**
     * Receives the per-connection statistics each time a socket is closed.
     */
    private final AlbenexStreamClientFrameCounter frameCounter;

    /**
     * Timers start at the first successful send of each kind, so the durations and rates cover
     * only the time frames were actually flowing.
     */
    private StopWatch videoTimer;
    private StopWatch audioTimer;
    private long videoFramesTransmitted;
    private long audioFramesTransmitted;
    private long droppedVideoFrames;
    private long droppedAudioFrames;

    /**
     * Display sequence numbers are stamped on frame metadata and, unlike the per-socket packet
     * sequence numbers, are not reset when a socket is replaced.
     */
    private int displayVideoSeq;
    private int displayAudioSeq;

    /** Audio back streaming flag */
    private boolean audioBackStreaming;

    /**
     * audioBackStreams may be null, in which case no back stream capability is advertised and back
     * stream messages close the connection.
     */
    public AlbenexStreamClient(WebSocketClient webSocketClient,
            ScheduledExecutorService executor,
            boolean wantAudio,
            AlbenexStreamClientFrameCounter frameCounter,
            List<AlbenexStreamRxMessageDto.AudioBackStream> audioBackStreams,
            AudioBackStreamHandler audioBackStreamHandler) {
        this.webClient = webSocketClient;
        this.executor = executor;
        this.audioBackStreams = audioBackStreams;
        this.audioBackStreamHandler = audioBackStreamHandler;

        // These constraints are handed to the wrapper in connect(); video is always requested as
        // H264, audio only when wantAudio is set.
        streamConstraints = new AvStreamConstraints();
        streamConstraints.videoCodec = Codec.H264;
        streamConstraints.wantAudio = wantAudio;

        this.frameCounter = frameCounter;
    }

    /*
     * Final close.
     */
    public void shutdown() {
        // Same path as a fatal socket error: auto reconnect is cleared, the listener is detached
        // and disposed, and the socket is closed with its statistics reported.
        synchronized (mutex) {
            webSocketFailed(false);
        }
    }

    /**
     * Can be called before or after connect(), since the listener is attached to the switch rather
     * than to a particular source.
     */
    public void setSource(AvStream source) {
        avStream.setSource(source);
    }

    /*
     * Connect to the websocket server.
     */
    public void connect(URI target, int retryTimeoutSecs) {
        synchronized (mutex) {
            // increment seq no to cancel a previous auto reconnect timeout.
            connectSeqNo++;

            // A new target closes the current socket, reporting its statistics, so the null check
            // below opens a fresh connection; calling again with the same target while connected
            // keeps the existing socket.
            if (!ObjectUtil.areEqual(target, this.target)) {
                closeWebSocket();
                this.target = target;
            }

            // increment again just in case we have restarted connection from disconnect state.
            connectSeqNo++;

            // With retryTimeoutSecs of 0 or less, any close or error tears the connection down for
            // good instead of reconnecting.
            autoReconnect = retryTimeoutSecs > 0;
            if (autoReconnect) {
                // stop auto reconnecting once the timeout has passed.

                final int seq = connectSeqNo;
                // Example: connect(uri, 30) captures seq N; if connect() is called again within 30
                // s the counter moves past N, so this stale task leaves the newer reconnect window
                // alone.
                executor.schedule(() -> {
                    synchronized (mutex) {
                        if (seq == connectSeqNo) {
                            autoReconnect = false;
                        }
                    }
                }, retryTimeoutSecs, TimeUnit.SECONDS);
            }

            // Created only once per active session, so repeated connect() calls do not register
            // duplicate receivers on the switch.
            if (streamListener == null) {
                streamListener = new AvStreamListener();
                streamListenerWrapper = new AvStreamReceiverWrapper(streamListener, streamConstraints);
                avStream.addStreamReceiver(streamListenerWrapper);
            }

            if (clientSocket == null) {
                connectWebSocket();
            }
        }
    }

    /**
     * Called with mutex held; connect completes asynchronously, and the new socket stays in
     * CONNECTING until Jetty calls onWebSocketOpen.
     */
    private void connectWebSocket() {
        clientSocket = new AlbenexStreamWebSocket();
        try {
            webClient.connect(clientSocket, target);
        }
        catch (IOException e) {
            LOG.error(e, "Failed to connect web socket");
            // A synchronous connect failure is treated as fatal even when autoReconnect is set.
            webSocketFailed(false);
        }
    }

    /**
     * Reports statistics for the socket being dropped, then resets them so the next socket starts
     * counting from zero.
     */
    private void closeWebSocket() {
        if (clientSocket != null) {
            clientSocket.close();
            clientSocket = null;
            // Integer division means a timer below one second yields 0, and the rate below then
            // reports -1 rather than dividing by zero; a timer never started also reports -1.
            final long videoSeconds = videoTimer == null ? -1 : videoTimer.getMs() / 1000;
            final long audioSeconds = audioTimer == null ? -1 : audioTimer.getMs() / 1000;

            // Example: 300 video frames sent over a 10 s timer gives vfps 30.00.
            final double vfps = videoSeconds > 0 ? (double) videoFramesTransmitted / videoSeconds : -1;
            final double afps = audioSeconds > 0 ? (double) audioFramesTransmitted / audioSeconds : -1;

            LOG.info("vtx %d, atx %d, vfps %.2f, afps %.2f, vduration %s, aduration %s, dropped vframes %s, dropped aframes %s",
                    videoFramesTransmitted, audioFramesTransmitted, vfps, afps, videoSeconds, audioSeconds, droppedVideoFrames, droppedAudioFrames);

            frameCounter.count(vfps, afps, videoSeconds, audioSeconds, droppedVideoFrames, droppedAudioFrames);

            audioTimer = null;
            videoTimer = null;
            droppedAudioFrames = droppedVideoFrames = 0;
            audioFramesTransmitted = videoFramesTransmitted = 0;
        }
    }

    /**
     * retry pauses the listener first, so queued frames are released and nothing is sent until the
     * new socket's server sends start again. It then replaces the socket with a new one in
     * CONNECTING state.
     */
    private void webSocketFailed(boolean retry) {
        if (retry) {
            streamListener.pause();
            closeWebSocket();
            connectWebSocket();
        }
        else {
            // Clearing autoReconnect before closing keeps any close or error callback from the old
            // socket from starting another connection.
            autoReconnect = false;
            if (streamListenerWrapper != null) {
                avStream.removeStreamReceiver(streamListenerWrapper);
                streamListenerWrapper = null;
                // Disposing rather than just pausing makes any frame that arrives later be
                // released at once instead of being queued.
                streamListener.dispose();
                streamListener = null;
            }
            closeWebSocket();
        }
    }

    /**
     * Socket lifecycle: CONNECTING until open, CONNECTED until metadata is sent, AWAIT_PLAY until
     * the server sends start, then PLAYING; metaGone drops back to CONNECTED and close() sets
     * CLOSED from any state.
     */
    private enum WsState {
        CONNECTING,
        CONNECTED,
        AWAIT_PLAY,
        PLAYING,
        CLOSED,
    }

    /**
     * The av stream listener wrapper takes care of constraint checking and settings and calls this listener
     * only if all is well. This listener then queues frames while playback has not started or a frame
     * is still being written to the websocket.
     *
     */
    private class AvStreamListener implements AvStreamReceiver {

        /**
         * Set by streamStarting and cleared by streamStopped; the socket sends metadata only while
         * this is true.
         */
        boolean hasMeta;
        RtspVideoStreamMetadata videoMeta;
        RtspAudioStreamMetadata audioMeta;

        /**
         * Once disposed, the listener releases every incoming frame and never sends.
         */
        boolean disposed;
        /**
         * Frames are written to the socket directly only while play is true; otherwise they wait
         * in the queues below.
         */
        boolean play;

        /**
         * writingVideo and writingAudio allow at most one outstanding send per media type; the
         * send callback takes the next queued frame, which preserves frame order.
         */
        private ArrayDeque<RtspFrame> videoQueue = new ArrayDeque<>();
        private boolean writingVideo;
        /**
         * While set, non-key video frames are released instead of queued or sent, so the video
         * that reaches the server resumes at a key frame.
         */
        private boolean discardingVideo;
        private ArrayDeque<RtspFrame> audioQueue = new ArrayDeque<>();
        private boolean writingAudio;

        @Override
        public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
            synchronized (mutex) {
                if (disposed) {
                    return;
                }
                hasMeta = true;
                // A new stream must start its video at a key frame, so earlier delta frames are
                // dropped until one arrives.
                discardingVideo = true;
                this.videoMeta = videoMeta;
                this.audioMeta = audioMeta;

                if (clientSocket != null) {
                    // Does nothing unless the socket is already open, so metadata is otherwise
                    // sent from onWebSocketOpen.
                    clientSocket.sendMetaIfReady();
                }
            }
        }

        @Override
        public void streamStopped(String error) {
            synchronized (mutex) {
                if (disposed) {
                    return;
                }
                hasMeta = false;
                // Queued frames belong to the stopped stream, so they are released and sending
                // halts until a new start.
                pause();

                if (clientSocket != null) {
                    // Sets the socket back to CONNECTED, so the next streamStarting sends fresh
                    // metadata and waits for another start.
                    clientSocket.metaGone();
                }
            }
        }

        @Override
        public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            synchronized (mutex) {
                if (disposed) {
                    frameMeta.release();
                }
                else {
                    // At most six audio frames are held: once the queue exceeds five, the oldest
                    // one is released before the new one is appended.
                    if (!play || writingAudio) {
                        if (audioQueue.size() > 5) {
                            final RtspFrame f = audioQueue.poll();
                            f.meta.release();
                            LOG.info("dropped audio frame");
                            droppedAudioFrames++;
                        }

                        audioQueue.add(new RtspFrame(0, frameMeta, frame));
                    }
                    else {
                        sendAudioFrame(frameMeta, frame);
                    }
                }
            }
        }

        /**
         * Caller holds mutex. The metadata is released in the callback only after the write
         * completes, and a failed write moves on to the next queued frame just like a success.
         */
        private void sendAudioFrame(final RtspFrameMeta frameMeta, ByteBuf frame) {
            frameMeta.setDisplaySeq(displayAudioSeq++);
            writingAudio = true;
            clientSocket.sendAudioFrame(frameMeta, frame, new Callback() {
                @Override
                public void succeed() {
                    frameMeta.release();
                    // Chains the next queued frame before the statistics update, which takes the
                    // mutex separately.
                    sendNextAudioFrame();
                    synchronized (mutex) {
                        if (audioTimer == null) {
                            audioTimer = StopWatch.createStarted();
                        }
                        audioFramesTransmitted++;
                    }
                }

                @Override
                public void fail(Throwable x) {
                    frameMeta.release();
                    sendNextAudioFrame();
                }
            });
        }

        /**
         * Runs from Jetty's send callback or from play(); it queues nothing new, it only drains
         * one frame and lets the next callback continue the chain.
         */
        private void sendNextAudioFrame() {
            synchronized (mutex) {
                writingAudio = false;
                final RtspFrame f = play ? audioQueue.poll() : null;
                if (f != null) {
                    sendAudioFrame(f.meta, f.frame);
                }
            }
        }

        @Override
        public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            synchronized (mutex) {
                if (disposed) {
                    frameMeta.release();
                }
                else {
                    // A frame is queued or dropped while playback has not started, a send is in
                    // flight, or a non-key frame arrives while discarding; otherwise it is sent
                    // right away.
                    if (!play || writingVideo || discardingVideo && !frameMeta.iframe) {
                        // Example: with 21 delta frames queued, a new delta frame exceeds 20, so
                        // the whole queue is released, discarding starts and the new frame is
                        // dropped too. A key frame arriving with 2 frames queued flushes them and
                        // then becomes the only entry.
                        final int maxVideoQueueSize = frameMeta.iframe ? 1 : 20;
                        if (videoQueue.size() > maxVideoQueueSize) {
                            for (RtspFrame f : videoQueue) {
                                f.meta.release();
                            }
                            videoQueue.clear();
                            discardingVideo = true;
                            LOG.info("dropped video frame");
                            // Counts one flush, not the number of frames released by it.
                            droppedVideoFrames++;
                        }

                        if (discardingVideo && !frameMeta.iframe) {
                            frameMeta.release();
                        }
                        else {
                            // The frame kept here is a key frame or arrives while not discarding,
                            // so queuing resumes from a decodable point.
                            discardingVideo = false;
                            videoQueue.add(new RtspFrame(0, frameMeta, frame));
                        }
                    }
                    else {
                        discardingVideo = false;
                        sendVideoFrame(frameMeta, frame);
                    }
                }
            }
        }

        /**
         * Caller holds mutex; the display sequence is stamped before sending, so each frame passed
         * to the socket gets the next number.
         */
        private void sendVideoFrame(final RtspFrameMeta frameMeta, ByteBuf frame) {
            frameMeta.setDisplaySeq(displayVideoSeq++);
            writingVideo = true;
            clientSocket.sendVideoFrame(frameMeta, frame, new Callback() {
                @Override
                public void succeed() {
                    frameMeta.release();
                    sendNextVideoFrame();
                    synchronized (mutex) {
                        if (videoTimer == null) {
                            videoTimer = StopWatch.createStarted();
                        }
                        videoFramesTransmitted++;
                    }

                }

                @Override
                public void fail(Throwable x) {
                    frameMeta.release();
                    sendNextVideoFrame();
                }
            });
        }

        /**
         * Same chaining as sendNextAudioFrame: clears the in-flight flag and sends the next queued
         * frame only while playing.
         */
        private void sendNextVideoFrame() {
            synchronized (mutex) {
                writingVideo = false;
                final RtspFrame f = play ? videoQueue.poll() : null;
                if (f != null) {
                    sendVideoFrame(f.meta, f.frame);
                }
            }
        }

        /**
         * Called with mutex held from the socket's start handling; it restarts both send chains
         * from whatever was queued while waiting.
         */
        public void play() {
            play = true;
            if (!videoQueue.isEmpty()) {
                sendNextVideoFrame();
            }
            if (!audioQueue.isEmpty()) {
                sendNextAudioFrame();
            }
        }

        /**
         * Releases the metadata of every queued frame before clearing, so no frame held here is
         * leaked when playback stops.
         */
        public void pause() {
            play = false;
            for (RtspFrame f : videoQueue) {
                f.meta.release();
            }
            videoQueue.clear();
            for (RtspFrame f : audioQueue) {
                f.meta.release();
            }
            audioQueue.clear();
        }

        public void dispose() {
            disposed = true;
            pause();
        }
    }

    /**
     * The websocket companion communicates with the web server for sending and protocolHandling
     */
    public class AlbenexStreamWebSocket implements Session.Listener.AutoDemanding {

        /**
         * A fresh instance is made per connection, so state and the packet sequence numbers start
         * over for each socket.
         */
        private WsState state = WsState.CONNECTING;
        private Session session;
        /**
         * Clock rate of the source video, taken when metadata is built and used to rescale video
         * timestamps into VIDEO_TIMEBASE units.
         */
        private int srcVideoTimebase;
        private int videoSeq;
        private int audioSeq;

        /**
         * CLOSED is set first so the callbacks that follow the disconnect ignore it and do not
         * trigger another failure or reconnect.
         */
        public void close() {
            state = WsState.CLOSED;
            if (session != null) {
                try {
                    session.disconnect();
                }
                catch (Throwable e) {
                    LOG.error(e, "Error closing websocket");
                }
            }
            session = null;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            synchronized (mutex) {
                this.session = session;
                switch (state) {
                    case CONNECTING:
                        state = WsState.CONNECTED;
                        sendMetaIfReady();
                        break;
                    case CLOSED:
                        // close() was called before the connection finished, so the session that
                        // just opened is disconnected at once.
                        close();
                        break;
                    default:
                        LOG.info("onWebSocketConnect - invalid state %s", state);
                        break;
                }
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            synchronized (mutex) {
                if (state != WsState.CLOSED) {
                    LOG.info("WebSocket closed %s %s %s", state, statusCode, reason);
                    // Reconnects when still inside the auto-reconnect window, otherwise tears the
                    // client down.
                    webSocketFailed(autoReconnect);
                }
            }
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            synchronized (mutex) {
                if (state != WsState.CLOSED) {
                    LOG.error(cause, "WebSocket error %s", state);
                    webSocketFailed(autoReconnect);
                }
            }
        }

        /**
         * Runs without the mutex. Binary frames from the server are accepted as audio back stream
         * data only between backstart and backstop and are otherwise dropped; the callback is
         * completed in both paths.
         */
        @Override
        public void onWebSocketBinary(ByteBuffer buffer, Callback callback) {
            int len = buffer.remaining();
            if (!audioBackStreaming) {
                LOG.info("Ignore binary message %s", len);
                callback.succeed();
                return;
            }
            processAudioBackStreamData(buffer);
            callback.succeed();
        }

        @Override
        public void onWebSocketText(String message) {
            synchronized (mutex) {
                // Commands are matched by prefix; a backstart or backstop message does not begin
                // with start, so the branches cannot overlap.
                if (message.startsWith("disconnect")) {
                    if (state != WsState.CLOSED) {
                        LOG.info("WebSocket disconnect requested %s", state);
                        webSocketFailed(false);
                    }
                }
                else if (message.startsWith("start")) {
                    // Playback starts only after metadata has been sent (AWAIT_PLAY); a start in
                    // PLAYING or CONNECTED is logged and ignored.
                    switch (state) {
                        case AWAIT_PLAY:
                            LOG.info("WebSocket play requested", state);
                            state = WsState.PLAYING;
                            streamListener.play();
                            break;
                        case CLOSED:
                            break;
                        default:
                            LOG.info("Unexpected WebSocket play request %s", state);
                            break;
                    }
                }
                else if (message.startsWith(BACK_START_PREFIX)) {
                    // A client that advertised no back streams treats backstart as a protocol
                    // violation and drops the connection without retrying.
                    if (audioBackStreams == null || audioBackStreams.isEmpty()) {
                        LOG.error("Received 'backstart' message while not supporting audio back streams");
                        webSocketFailed(false);
                        return;
                    }

                    if (audioBackStreaming) {
                        LOG.error("Received repetitive 'backstart' message while already audio back streaming");
                        return;
                    }

                    // The JSON payload follows the newline of the prefix; the flag is set once
                    // processing returns, whether or not the handler was started.
                    processAudioBackStart(message.substring(BACK_START_PREFIX.length()));
                    audioBackStreaming = true;
                }
                else if (message.startsWith(BACK_STOP_PREFIX)) {
                    if (audioBackStreams == null || audioBackStreams.isEmpty()) {
                        LOG.error("Received 'backstop' message while not supporting audio back streams");
                        webSocketFailed(false);
                        return;
                    }

                    if (!audioBackStreaming) {
                        LOG.error("Received unexpected 'backstop' message when no active audio back streaming");
                        return;
                    }

                    // The flag is cleared once processing returns, whatever the outcome of the
                    // index check.
                    processAudioBackStop(message.substring(BACK_STOP_PREFIX.length()));
                    audioBackStreaming = false;
                }
                else {
                    LOG.info("Ignore unrecognized text message %s", message);
                }
            }
        }

        /**
         * Metadata is sent at most once per CONNECTED period, because sendMeta moves the state to
         * AWAIT_PLAY; callers must hold the mutex and the listener must exist.
         */
        void sendMetaIfReady() {
            if (state == WsState.CONNECTED && streamListener.hasMeta) {
                sendMeta();
            }
        }

        private void sendMeta() {
            // The state changes before the send is confirmed, so a start message may be accepted
            // while the text is still in flight.
            state = WsState.AWAIT_PLAY;
            final AlbenexStreamRxMessageDto dto = new AlbenexStreamRxMessageDto();
            dto.ver = 0;
            dto.streams = new ArrayList<>();

            if (streamListener.videoMeta != null) {
                dto.streams.add(createVideoStreamMeta(streamListener.videoMeta));
            }
            if (streamListener.audioMeta != null) {
                dto.streams.add(createAudioStreamMeta(streamListener.audioMeta));
            }

            // Capabilities and back stream descriptions are included whenever a list was supplied,
            // even an empty one.
            if (audioBackStreams != null) {
                dto.capabilities = Arrays.asList(AlbenexStreamRxMessageDto.Capability.backStream, AlbenexStreamRxMessageDto.Capability.stop);
                dto.backStreams = audioBackStreams;
            }

            // Success needs no action; a failed metadata send is handled like a socket error,
            // unless the socket has already been closed.
            final Callback callback = Callback.from(() -> {}, throwable -> {
                LOG.error(throwable, "Error sending meta");
                synchronized (mutex) {
                    if (state != WsState.CLOSED) {
                        webSocketFailed(autoReconnect);
                    }
                }
            });

            session.sendText(MetadataGsonBuilder.createSimpleGson().toJson(dto), callback);
        }

        /**
         * The video entry always claims the fixed microsecond timebase, because sendVideoFrame
         * rescales every timestamp from the source clock.
         */
        private AlbenexStreamRxMessageDto.Stream createVideoStreamMeta(RtspVideoStreamMetadata videoMeta) {
            final AlbenexStreamRxMessageDto.Stream dto = new AlbenexStreamRxMessageDto.Stream();
            dto.idx = VIDEO_STREAM_INDEX;
            dto.type = "video";
            dto.timebase = (int) VIDEO_TIMEBASE;
            dto.dar = videoMeta.dar.getDisplaySize(videoMeta.getSafeFrameSize());
            this.srcVideoTimebase = videoMeta.clock;

            // codec database values: 2 = H264, 11 = MPEG4
            switch (videoMeta.codec.dbValue()) {
                case 2: {
                    dto.codec = "H264";
                    dto.framing = "length_coded_nals";
                    dto.headers = new ArrayList<>();
                    // Each NAL unit from the codec extra data becomes one hex string header, in
                    // the order getNals returns them.
                    final H264ExtraData h264ed = H264ExtraData.fromCodecExtraData(videoMeta.codecData);
                    for (ByteBuffer bb : h264ed.getNals()) {
                        dto.headers.add(Hex.toHexString(IoUtil.toByteArray(bb)));
                    }
                    break;
                }
                case 11: {
                    dto.codec = "MPEG4";
                    dto.headers = new ArrayList<>();
                    // MPEG4 sends the whole codec data as one hex header, or an empty header list
                    // when there is none.
                    if (videoMeta.codecData != null) {
                        dto.headers.add(Hex.toHexString(videoMeta.codecData));
                    }
                    break;
                }
                // Unknown codecs are still described, with a codec string naming the codec, so the
                // server receives an entry for the stream.
                default: {
                    dto.codec = "unsupported " + videoMeta.codec;
                    break;
                }
            }

            return dto;
        }

        private AlbenexStreamRxMessageDto.Stream createAudioStreamMeta(RtspAudioStreamMetadata audioMeta) {
            final AlbenexStreamRxMessageDto.Stream dto = new AlbenexStreamRxMessageDto.Stream();
            dto.idx = AUDIO_STREAM_INDEX;
            dto.type = "audio";

            dto.channels = audioMeta.channels;
            dto.sample_rate = audioMeta.sampleRate;
            // Audio keeps the source clock as its timebase, which is why sendAudioFrame passes
            // timestamps through unscaled.
            dto.timebase = audioMeta.clock;

            // codec database values: 1 = AAC, 13 = MP2, 15 = ULAW
            switch (audioMeta.codec.dbValue()) {
                case 1: {
                    dto.codec = "AAC";
                    dto.sample_bits = 32;
                    dto.headers = new ArrayList<>();
                    // AAC carries its codec data as a single hex header; MP2 and ULAW entries have
                    // no headers.
                    dto.headers.add(StringUtil.toHexString(audioMeta.codecData));
                    break;
                }
                case 13: {
                    dto.codec = "MP2";
                    dto.sample_bits = 16;
                    break;
                }
                case 15: {
                    dto.codec = "ULAW";
                    dto.sample_bits = 8;
                    break;
                }
                default: {
                    dto.codec = "unsupported " + audioMeta.codec;
                    break;
                }
            }

            return dto;
        }

        /**
         * Only a socket that has sent metadata falls back to CONNECTED; a socket still connecting
         * or already closed is left as it is.
         */
        void metaGone() {
            switch (state) {
                case CONNECTING:
                case CLOSED:
                    break;
                case AWAIT_PLAY:
                case PLAYING:
                    state = WsState.CONNECTED;
                    break;
                default:
                    LOG.info("Unexpected streamStop in state %s", state);
                    break;
            }
        }

        public void sendVideoFrame(RtspFrameMeta frameMeta, ByteBuf frame, Callback cb) {
            // Converts source ticks to microseconds; for example a timestamp of 180000 at a 90000
            // Hz clock becomes 180000 * 1000000 / 90000 = 2000000.
            sendMediaPacket(VIDEO_STREAM_INDEX, (int) (frameMeta.timestamp * VIDEO_TIMEBASE / srcVideoTimebase), videoSeq++, frame, cb);
        }

        public void sendAudioFrame(RtspFrameMeta frameMeta, ByteBuf frame, Callback cb) {
            sendMediaPacket(AUDIO_STREAM_INDEX, (int) frameMeta.timestamp, audioSeq++, frame, cb);
        }

        /**
         * Header layout: two zero bytes, the stream index byte, a zero byte, then the timestamp
         * and the sequence number as 4-byte big-endian ints.
         */
        private static final int HDR_LEN = 12;

        private void sendMediaPacket(int streamIndex, int timestamp, int seqNo, ByteBuf frame, Callback cb) {
            // Copies the frame's readable bytes after the header into a new heap buffer; the
            // absolute getBytes leaves the ByteBuf's reader index untouched.
            ByteBuffer msg = ByteBuffer.allocate(frame.readableBytes() + HDR_LEN);
            msg.put((byte) 0);
            msg.put((byte) 0);
            msg.put((byte) streamIndex);
            msg.put((byte) 0);
            msg.putInt(timestamp);
            msg.putInt(seqNo);
            frame.getBytes(frame.readerIndex(), msg);
            // flip sets the limit to the written length so exactly header plus payload is sent.
            msg.flip();
            session.sendBinary(msg, cb);
        }

        /**
         * Processes 'backstart' message.
         *
         * @param value JSON array of the audio back streams to start
         */
        private void processAudioBackStart(String value) {
            try {
                // Payload must be a JSON array; an empty or absent array, or one that fails
                // validation against the advertised streams, is logged and the handler is not
                // started.
                AudioBackStreamStartDto[] backStartStreams = MetadataGsonBuilder.createSimpleGson().fromJson(value, AudioBackStreamStartDto[].class);
                if (backStartStreams == null || backStartStreams.length == 0) {
                    LOG.error("No audio back streams specified -> streaming cannot be proceeded");
                    return;
                }

                if (!AudioBackStreamHelper.validate(audioBackStreams, List.of(backStartStreams))) {
                    LOG.error("Claimed audio back streams do not match advertised -> streaming cannot be proceeded");
                    return;
                }

                audioBackStreamHandler.onStart(List.of(backStartStreams));
            }
            catch (IOException e) {
                LOG.error("Error occurred while processing audio 'backstart' message: %s", e.getMessage());
            }
        }

        /**
         * Processes 'backstop' message.
         *
         * @param value string representation of list of audio back streams' indices
         */
        private void processAudioBackStop(String value) {
            try {
                // Payload is a JSON array of stream indices. Example: advertised indices 1 and 2
                // with a request [1, 3] fails the match check because 3 has no advertised entry,
                // so nothing is stopped.
                Integer[] streamIndices = MetadataGsonBuilder.createSimpleGson().fromJson(value, Integer[].class);
                if (streamIndices == null || streamIndices.length == 0) {
                    LOG.error("No audio back streams specified -> nothing to stop");
                    return;
                }

                if (!Arrays.stream(streamIndices).allMatch(x -> audioBackStreams.stream().anyMatch(y -> y.idx == x))) {
                    LOG.error("Audio back streams to stop do not match advertised -> operation aborted");
                    return;
                }

                audioBackStreamHandler.onStop(List.of(streamIndices));
            }
            catch (IOException e) {
                LOG.error("Error occurred while processing audio 'backstop' message: %s", e.getMessage());
            }
        }

        /**
         * Passes incoming audio back stream data to the audio back stream handler.
         *
         * @param buffer raw incoming data received from the web server client
         */
        private void processAudioBackStreamData(ByteBuffer buffer) {
            try {
                // Handler errors are logged and not passed on; the caller then completes the Jetty
                // callback either way.
                audioBackStreamHandler.onReceiveData(buffer);
            }
            catch (IOException e) {
                LOG.error("Error occurred while processing audio back stream data: %s", e.getMessage());
            }
        }
    }
}
