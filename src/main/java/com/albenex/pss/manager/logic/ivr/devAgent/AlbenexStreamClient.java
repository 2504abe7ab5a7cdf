/*
 * Pushes one audio/video stream to a remote peer over a Jetty websocket. connect registers an
 * AvStreamListener on the AvStreamSwitch, wrapped with constraints that ask for H264 video with
 * wantAudio set to false, and opens an AlbenexStreamWebSocket. Once the socket is open and stream
 * metadata is known, the socket sends a JSON description and waits for a "start" text message
 * before the listener releases frames. Each frame goes out as one binary message with a 12-byte
 * header, with at most one video and one audio send in flight; the next frame is sent from the
 * completion callback. All shared state is guarded by mutex, and connectSeqNo stops stale
 * reconnect-timeout tasks from acting.
 */
package com.albenex.pss.manager.logic.ivr.devAgent;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.AvStreamSwitch;
import com.albenex.pss.manager.logic.device.stream.AlbenexStreamRxMessageDto;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspFrame;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.h264.H264ExtraData;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Client that can be used to send a single AV stream via a websocket connection.
 *
 * Uses raw H264 and audio samples. Simple fixed-format stream index, timestamp
 * and sequence number headers are added as a lightweight framing mechanism.
 */
public class AlbenexStreamClient {
    private static final Log LOG = Log.makeLog();
    private static final int VIDEO_STREAM_INDEX = 1;
    private static final int AUDIO_STREAM_INDEX = 2;
    /**
     * Outgoing video timestamps are rescaled from the source clock to this timebase, which is also
     * announced in the metadata. Audio timestamps are sent unscaled.
     */
    private static final long VIDEO_TIMEBASE = 1000000;

    // media message header format: reserved:u8, cmd:u8, idx:u8, numPackets:u8, timestamp:int32, seqNo:int32, payload
    private static final int HDR_LEN = 12;

    private final WebSocketClient webClient;
    private final ScheduledExecutorService executor;
    private final Object mutex = new Object();

    /**
     * setSource forwards to this switch. The listener wrapper is added to the switch, not to a
     * source, so setSource may be called before or after connect.
     */
    private AvStreamSwitch avStream = new AvStreamSwitch("albenex-stream-client");

    // initialisation
    private int connectSeqNo;
    private URI target;
    /**
     * When true, a websocket close, error or metadata send failure reconnects straight away
     * instead of tearing everything down. It is cleared by the timeout task or by a permanent
     * failure.
     */
    private boolean autoReconnect;

    // stream
    private AvStreamListener streamListener;
    private AvStreamReceiverWrapper streamListenerWrapper;
    /**
     * Null when no connection exists. An old instance is marked CLOSED before being dropped, so
     * its late callbacks are ignored.
     */
    private AlbenexStreamWebSocket clientSocket;

    // fixed by this class
    private AvStreamConstraints streamConstraints;

    public AlbenexStreamClient(WebSocketClient webSocketClient, ScheduledExecutorService executor) {
        this.webClient = webSocketClient;
        this.executor = executor;

        // The constraints are fixed here, before any AvStreamReceiverWrapper is built from them in
        // connect.
        streamConstraints = new AvStreamConstraints();
        streamConstraints.videoCodec = Codec.H264;
        streamConstraints.wantAudio = false;
    }

    /**
     * Takes the same path as a permanent failure: the receiver is removed, the listener disposed
     * and the socket closed. A later connect builds them all again.
     */
    public void shutdown() {
        synchronized(mutex) {
            webSocketFailed(false);
        }
    }

    public void setSource(AvStream source) {
        avStream.setSource(source);
    }

    /**
     * Calling again with the same URI keeps the current socket and only restarts the reconnect
     * window. A retryTimeoutSecs of zero or less disables reconnects. For example, connect(uri,
     * 30) reconnects on failures for 30 seconds, then a failure tears the stream down.
     */
    public void connect(URI target, int retryTimeoutSecs) {
        synchronized(mutex) {

            // increment sequence for anything that can be cancelled
            ++this.connectSeqNo;

            // close and restart if URI changed
            if (!ObjectUtil.areEqual(target, this.target)) {
                if (streamListener != null) {
                    // Queued frames are released before the old socket is closed, and nothing is
                    // sent until the new peer asks to start.
                    streamListener.pause();
                }
                closeWebSocket();
                this.target = target;
            }

            // increment sequence again to create new sequence if retrying repeatedly
            ++this.connectSeqNo;
            this.autoReconnect = retryTimeoutSecs > 0;
            if (autoReconnect) {
                // The timeout task compares against the value captured after the second increment,
                // so any later connect turns this task into a no-op.
                final int seq = this.connectSeqNo;
                executor.schedule(() -> {
                    synchronized(mutex) {
                        if (seq == this.connectSeqNo) {
                            // This only ends the reconnect window. An open socket stays open.
                            this.autoReconnect = false;
                        }
                    }
                }, retryTimeoutSecs, TimeUnit.SECONDS);
            }

            // The listener lives until a permanent failure or shutdown disposes it, so repeated
            // connects reuse it.
            if (streamListener == null) {
                streamListener = new AvStreamListener();
                streamListenerWrapper = new AvStreamReceiverWrapper(streamListener, streamConstraints);
                avStream.addStreamReceiver(streamListenerWrapper);
            }

            // A socket that is still connecting is not replaced. After a URI change it was nulled
            // above, so a new one opens.
            if (clientSocket == null) {
                connectWebSocket();
            }
        }
    }

    /**
     * Runs with mutex held. A synchronous IOException tears down permanently even when
     * autoReconnect is set, while later outcomes arrive through onWebSocketOpen, onWebSocketClose
     * and onWebSocketError.
     */
    private void connectWebSocket() {

        this.clientSocket = new AlbenexStreamWebSocket();
        try {
            this.webClient.connect(clientSocket, this.target);
        }
        catch (IOException e) {
            LOG.error(e, "Failed to connect web socket");
            webSocketFailed(false);
        }
    }

    /**
     * The socket's close() sets CLOSED before disconnecting, so callbacks caused by this
     * disconnect do not recurse into webSocketFailed.
     */
    private void closeWebSocket() {
        if (this.clientSocket != null) {
            this.clientSocket.close();
            this.clientSocket = null;
        }
    }


    /**
     * With retry the listener stays registered but paused, and a new socket opens immediately with
     * no delay. Frames flow again only after that peer sends "start". Without retry the receiver
     * is removed and the listener disposed.
     */
    private void webSocketFailed(boolean retry) {
        if (retry) {
            // pause stream and try reconnecting socket
            streamListener.pause();
            closeWebSocket();
            connectWebSocket();
        }
        else {
            autoReconnect = false;
            if (streamListenerWrapper != null) {
                avStream.removeStreamReceiver(streamListenerWrapper);
                streamListenerWrapper = null;
                streamListener.dispose();
                streamListener = null;
            }
            closeWebSocket();
        }
    }

    /**
     * Receives stream callbacks and paces frames onto the socket. Every field is read and written
     * with mutex held, including play, pause and dispose, whose callers already hold it. Each
     * frame's meta is released exactly once: after its send completes, when dropped from a queue,
     * or immediately when it is discarded.
     */
    private class AvStreamListener implements AvStreamReceiver {

        // stream state
        boolean hasMeta;
        boolean disposed;
        /**
         * Set only after the peer sends "start". While it is false, frames are queued with bounds
         * instead of sent.
         */
        boolean play;

        // stream info
        RtspVideoStreamMetadata videoMeta;
        RtspAudioStreamMetadata audioMeta;

        // send video and audio independently
        private ArrayDeque<RtspFrame> videoQueue = new ArrayDeque<>();
        private boolean writingVideo;
        /**
         * While true, non-key video frames are released unsent until an iframe arrives. This keeps
         * the peer from receiving frames it cannot decode.
         */
        private boolean discardingVideo;
        private ArrayDeque<RtspFrame> audioQueue = new ArrayDeque<>();
        private boolean writingAudio;

        @Override
        public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
            synchronized(mutex) {

                if (this.disposed) return;

                this.hasMeta = true;

                // when starting or restarting stream, discard frames until next iframe arrives
                this.discardingVideo = true;

                this.videoMeta = videoMeta;
                this.audioMeta = audioMeta;
                if (clientSocket != null) {
                    // If the socket is already open, metadata goes out now. Otherwise
                    // onWebSocketOpen sends it once the connection completes.
                    clientSocket.sendMetaIfReady();
                }
            }
        }

        @Override
        public void streamStopped(String error) {
            synchronized(mutex) {

                if (this.disposed) return;
                this.hasMeta = false;
                // The peer must send "start" again. metaGone moves the socket back to CONNECTED,
                // so the next streamStarting re-sends metadata.
                pause();
                if (clientSocket != null) {
                    clientSocket.metaGone();
                }
            }
        }

        @Override
        public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            synchronized(mutex) {
                if (this.disposed) {
                    frameMeta.release();
                }
                else {
                    // Sends directly only when playing with nothing in flight. Otherwise the frame
                    // waits in the queue for sendNextAudioFrame.
                    if (play && !writingAudio) {
                        sendAudioFrame(frameMeta, frame);
                    }
                    else {
                        // Drops the oldest frame first, so the queue never holds more than 6. For
                        // example, at size 6 one frame is polled, leaving 5, and the new frame
                        // brings it back to 6.
                        if (audioQueue.size() > 5) {
                            RtspFrame f = audioQueue.poll();
                            f.meta.release();
                        }
                        audioQueue.add(new RtspFrame(0f, frameMeta, frame));
                    }
                }
            }
        }

        /**
         * Called with mutex held. The Jetty callback may run on another thread, so
         * sendNextAudioFrame takes mutex itself. A failed send still releases the frame and moves
         * on to the next queued one.
         */
        private void sendAudioFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            this.writingAudio = true;
            clientSocket.sendAudioFrame(frameMeta, frame, new Callback() {
                @Override
                public void succeed() {
                    frameMeta.release();
                    sendNextAudioFrame();
                }

                @Override
                public void fail(Throwable x) {
                    frameMeta.release();
                    sendNextAudioFrame();
                }
            });
        }

        private void sendNextAudioFrame() {
            synchronized(mutex) {
                writingAudio = false;
                // When paused, nothing further is sent, and writingAudio stays false so play can
                // restart the chain.
                RtspFrame f = play ? audioQueue.poll() : null;
                if (f != null) {
                    sendAudioFrame(f.meta, f.frame);
                }
            }
        }

        @Override
        public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            synchronized(mutex) {
                if (this.disposed) {
                    frameMeta.release();
                }
                else {
                    // A direct send also needs the discard phase to be over, unless this frame is
                    // an iframe, which ends it.
                    if (play && !writingVideo && (!discardingVideo || frameMeta.iframe)) {
                        this.discardingVideo = false;
                        sendVideoFrame(frameMeta, frame);
                    }
                    else {
                        // An arriving iframe flushes a backlog of more than 1 frame, so it becomes
                        // the next frame sent. A non-key frame arriving with 21 queued flushes all
                        // of them and is itself dropped, because discardingVideo is now set.
                        int maxQueueSize = frameMeta.iframe ? 1 : 20;
                        if (videoQueue.size() > maxQueueSize) {

                            // discard all frames
                            for (RtspFrame f : videoQueue) {
                                f.meta.release();
                            }
                            videoQueue.clear();

                            // wait for next iframe
                            discardingVideo = true;
                        }

                        if (discardingVideo && !frameMeta.iframe) {
                            frameMeta.release();
                        }
                        else {
                            // queue frame
                            discardingVideo = false;
                            videoQueue.add(new RtspFrame(0f, frameMeta, frame));
                        }
                    }
                }
            }
        }

        /**
         * Mirrors sendAudioFrame: writingVideo stays true until the callback, and both outcomes
         * release the frame and chain to the next queued one.
         */
        private void sendVideoFrame(final RtspFrameMeta frameMeta, final ByteBuf frame) {
            writingVideo = true;
            clientSocket.sendVideoFrame(frameMeta, frame, new Callback() {
                @Override
                public void succeed() {
                    frameMeta.release();
                    sendNextVideoFrame();
                }

                @Override
                public void fail(Throwable x) {
                    frameMeta.release();
                    sendNextVideoFrame();
                }
            });
        }

        private void sendNextVideoFrame() {
            synchronized(mutex) {
                writingVideo = false;
                // Polling only while playing means a send that completes after pause does not
                // restart the chain.
                RtspFrame f = play ? videoQueue.poll() : null;
                if (f != null) {
                    sendVideoFrame(f.meta, f.frame);
                }
            }
        }

        /**
         * Caller holds mutex. This is invoked when the peer sends "start", and drains whatever was
         * queued while the stream waited.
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
         * The writing flags are left alone. An in-flight send still completes, and its callback
         * finds play false.
         */
        public void pause() {
            play = false;

            // discard queued frames
            for (RtspFrame f : videoQueue) {
                f.meta.release();
            }
            videoQueue.clear();
            for (RtspFrame f : audioQueue) {
                f.meta.release();
            }
            audioQueue.clear();
        }

        /**
         * After this, every frame callback releases its frame at once, and streamStarting and
         * streamStopped do nothing.
         */
        public void dispose() {
            disposed = true;
            pause();
        }
    }

    /**
     * CONNECTING becomes CONNECTED when the socket opens, and AWAIT_PLAY once metadata is sent. A
     * "start" message moves it to PLAYING. metaGone returns it to CONNECTED, and CLOSED is final
     * for the instance.
     */
    private enum WsState {
        CONNECTING,
        CONNECTED,
        AWAIT_PLAY,
        PLAYING,
        CLOSED
    }

    /**
     * One instance exists per connection attempt, and a reconnect creates a fresh one. Its methods
     * are called with mutex held, except onWebSocketBinary.
     */
    private class AlbenexStreamWebSocket implements Session.Listener.AutoDemanding {

        private WsState state = WsState.CONNECTING;
        private Session session;

        /**
         * Taken from the video clock when metadata is built. sendVideoFrame divides by it, and
         * frames flow only after metadata has been sent and "start" received.
         */
        private int srcVideoTimebase;
        /**
         * These counters start at 0 for each new connection and increase by one per packet sent on
         * their stream.
         */
        private int videoSeq;
        private int audioSeq;

        public void close() {
            state = WsState.CLOSED;
            if (session != null) {
                session.disconnect();
            }
            session = null;
        }

        @Override
        public void onWebSocketOpen(Session session) {
            synchronized(mutex) {
                this.session = session;
                switch (state) {
                    case CONNECTING:
                        state = WsState.CONNECTED;
                        sendMetaIfReady();
                        break;
                    case CLOSED:
                        close();
                        break;
                    default:
                        LOG.info("onWebSocketConnect - invalid state %s", state);
                }
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            synchronized(mutex) {
                if (state != WsState.CLOSED) {
                    LOG.info("WebSocket closed %s %s %s", state, statusCode, reason);
                    webSocketFailed(autoReconnect);
                }
            }
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            synchronized(mutex) {
                if (state != WsState.CLOSED) {
                    LOG.error(cause, "WebSocket error %s", state);
                    webSocketFailed(autoReconnect);
                }
            }
        }

        @Override
        public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
            // streaming out to the client so ignore anything received from them
            LOG.info("Ignore binary message %s", payload.remaining());
            callback.succeed();
        }

        @Override
        public void onWebSocketText(String message) {
            synchronized(mutex) {
                // Commands match by prefix, so any text beginning with "disconnect" or "start"
                // counts.
                if (message.startsWith("disconnect")) {
                    if (state != WsState.CLOSED) {
                        LOG.info("WebSocket disconnect requested %s", state);
                        webSocketFailed(false);
                    }
                }
                else if (message.startsWith("start")) {
                    switch (state) {
                        case CLOSED:
                            break;
                        case AWAIT_PLAY:
                            LOG.info("WebSocket play requested", state);
                            state = WsState.PLAYING;
                            streamListener.play();
                            break;
                        default:
                            LOG.info("Unexpected WebSocket play request %s", state);
                    }
                }
                else {
                    LOG.info("Ignore unrecognized text message %s", message);
                }
            }
        }

        void sendMetaIfReady() {
            // Called both when the socket opens and when stream metadata arrives. Whichever of the
            // two comes last triggers the send.
            if (state == WsState.CONNECTED && streamListener.hasMeta) {
                sendMeta();
            }
        }

        private void sendMeta() {
            // The state advances before the send completes, so a "start" that arrives right away
            // is accepted. A send failure goes through the normal failure path.
            state = WsState.AWAIT_PLAY;
            AlbenexStreamRxMessageDto dto = new AlbenexStreamRxMessageDto();
            dto.ver = 0;
            dto.streams = new ArrayList<>();
            if (streamListener.videoMeta != null) {
                dto.streams.add(createVideoStreamMeta(streamListener.videoMeta));
            }
            if (streamListener.audioMeta != null) {
                dto.streams.add(createAudioStreamMeta(streamListener.audioMeta));
            }
            session.sendText(MetadataGsonBuilder.createSimpleGson().toJson(dto), Callback.from(() -> {}, e -> {
                LOG.error(e, "Error sending meta");
                synchronized (mutex) {
                    if (state != WsState.CLOSED) {
                        webSocketFailed(autoReconnect);
                    }
                }
            }));
        }

        /**
         * Codec db value 2 is described as H264, with each NAL from the codec extra data sent as a
         * hex header. Value 11 is described as MPEG4 with its raw codec data in hex. Any other
         * codec is still announced, labelled "unsupported".
         */
        private AlbenexStreamRxMessageDto.Stream createVideoStreamMeta(RtspVideoStreamMetadata videoMeta) {
            AlbenexStreamRxMessageDto.Stream dto = new AlbenexStreamRxMessageDto.Stream();
            dto.idx = VIDEO_STREAM_INDEX;
            dto.type = "video";
            dto.timebase = (int) VIDEO_TIMEBASE;
            dto.dar = videoMeta.dar.getDisplaySize(videoMeta.getSafeFrameSize());
            this.srcVideoTimebase = videoMeta.clock;
            switch (videoMeta.codec.dbValue()) {
                case 2:
                    dto.codec = "H264";
                    dto.framing = "length_coded_nals";
                    dto.headers = new ArrayList<>();
                    H264ExtraData h264ed = H264ExtraData.fromCodecExtraData(videoMeta.codecData);
                    for (ByteBuffer bb: h264ed.getNals()) {
                        dto.headers.add(Hex.toHexString(IoUtil.toByteArray(bb)));
                    }
                    break;
                case 11:
                    dto.codec = "MPEG4";
                    dto.headers = new ArrayList<>();
                    if (videoMeta.codecData != null) {
                        dto.headers.add(Hex.toHexString(videoMeta.codecData));
                    }
                    break;
                default:
                    dto.codec = "unsupported " + videoMeta.codec;
            }
            return dto;
        }

        /**
         * Audio metadata uses the source clock as its timebase, so audio timestamps need no
         * rescaling. Only db values 13 and 15 get a codec name and sample_bits.
         */
        private AlbenexStreamRxMessageDto.Stream createAudioStreamMeta(RtspAudioStreamMetadata audioMeta) {
            AlbenexStreamRxMessageDto.Stream dto = new AlbenexStreamRxMessageDto.Stream();
            dto.idx = AUDIO_STREAM_INDEX;
            dto.type = "audio";
            dto.channels = audioMeta.channels;
            dto.sample_rate = audioMeta.sampleRate;
            dto.timebase = audioMeta.clock;
            switch (audioMeta.codec.dbValue()) {
                case 13: // MP2
                    dto.codec = "MP2";
                    dto.sample_bits = 16;
                    break;
                case 15: // g711 mu-law
                    dto.codec = "ULAW";
                    dto.sample_bits = 8;
                    break;
                default:
                    dto.codec = "unsupported " + audioMeta.codec;
            }
            return dto;
        }

        /**
         * Going back to CONNECTED lets the next sendMetaIfReady describe the restarted stream. The
         * peer then has to send "start" again.
         */
        void metaGone() {
            switch (state) {
                case CONNECTING:
                case CLOSED:
                    break; // ignore
                case AWAIT_PLAY:
                case PLAYING:
                    state = WsState.CONNECTED;
                    break;
                default:
                    LOG.info("Unexpected streamStop in state %s", state);
            }
        }

        public void sendVideoFrame(RtspFrameMeta frameMeta, ByteBuf frame, Callback cb) {
            // The timestamp is rescaled to VIDEO_TIMEBASE. For example, with a 90000 clock a
            // timestamp of 45000 becomes 45000 * 1000000 / 90000 = 500000.
            sendMediaPacket(VIDEO_STREAM_INDEX, (int) (frameMeta.timestamp * VIDEO_TIMEBASE / srcVideoTimebase), videoSeq++, frame, cb);
        }

        public void sendAudioFrame(RtspFrameMeta frameMeta, ByteBuf frame, Callback cb) {
            sendMediaPacket(AUDIO_STREAM_INDEX, (int) frameMeta.timestamp, audioSeq++, frame, cb);
        }

        private void sendMediaPacket(int streamIndex, int timestamp, int seqNo, ByteBuf frame, Callback cb) {
            // Each packet gets a new heap buffer: the 12 header bytes followed by the frame, so a
            // 1000-byte frame becomes a 1012-byte message.
            ByteBuffer msg = ByteBuffer.allocate(frame.readableBytes() + HDR_LEN);
            msg.put((byte) 0); // reserved
            msg.put((byte) 0); // command
            msg.put((byte) streamIndex);
            msg.put((byte) 0); // numPackets
            // The default big-endian ByteBuffer order sets the byte layout of the timestamp and
            // sequence number.
            msg.putInt(timestamp);
            msg.putInt(seqNo);
            // The index-based getBytes copies the readable bytes without moving the ByteBuf reader
            // index.
            frame.getBytes(frame.readerIndex(), msg);
            // flip limits the message to the bytes written, ready for sendBinary.
            msg.flip();
            session.sendBinary(msg, cb);
        }
    }


}
