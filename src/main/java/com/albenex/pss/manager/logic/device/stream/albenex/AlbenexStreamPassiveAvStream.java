/*
 * Bridges a device that connects in over a WebSocket and pushes its own media into the base stream
 * machinery, and sends a back-channel audio stream to that device. getWebSocketListener installs a
 * WsListener for each accepted socket, and each WsListener callback first checks that it is still
 * the current listener. A text message is a full announce: it resets all state, parses the JSON
 * into video and audio metadata, builds a handler per stream index and works out back-channel
 * availability, then sends START. Binary packets are routed by the stream-index byte to those
 * handlers. setBackStream attaches an AudioBackStreamHandler to another AvStream; that handler
 * sends BACKSTART and then emits framed audio. Shared fields are guarded by the inherited mutex,
 * and listener callbacks are fired outside it.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiver;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.manager.logic.device.stream.AudioBackStreamStartDto;
import com.albenex.pss.manager.logic.device.stream.AvStreamConsumerAvailability;
import com.albenex.pss.manager.logic.device.stream.AvStreamConsumerListener;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspTimingAnalyzer;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.AudioBackStreamMetadata;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.mpeg4part2.Mpeg4Part2ExtraData;
import com.albenex.pss.util.mpeg4part2.Mpeg4Part2VolHeader;
import com.google.gson.Gson;

import io.netty.buffer.ByteBuf;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;

public class AlbenexStreamPassiveAvStream extends BaseSourceAvStream {

    private static final Log LOG = Log.makeLog();

    /**
     * Layout of each outgoing back-channel frame header, written by writeBackStreamFrameHeader:
     * bytes 0, 1 and 3 are zero, byte 2 is the stream index, then a 32-bit timestamp and a 32-bit
     * sequence number, all big-endian. Each packet buffer is sized as this plus the audio payload.
     */
    private static final int ALBENEX_STREAM_FRAME_HEADER_SIZE = 12; // bytes

    private static final Gson GSON = new Gson();

    private static final boolean DEBUG_TIMING = false;
    
    /**
     * Set once by close() under the mutex; after that getWebSocketListener returns null and
     * accepts no further sockets.
     */
    protected boolean closed = false;
    /**
     * The listener for the currently accepted socket, or null when no device is connected.
     * WsListener callbacks compare themselves with this field so that events from replaced sockets
     * are ignored.
     */
    private WsListener wsListener;
    private RtspTimingAnalyzer debugTiming;

    private final AlbenexStreamBackChannelSettings backChannelSettings;

    /**
     * Filled from the announce message and cleared by clearBackStreams; setBackStream requires the
     * backStream capability to be in this list.
     */
    private final List<AlbenexStreamRxMessageDto.Capability> deviceCapabilities = new ArrayList<>();
    /**
     * Back-channel encodings parsed from the announce; only entries that pass parseEncoding get
     * here.
     */
    private final Set<AudioBackStreamMetadata> acceptedEncodings = new HashSet<>();
    /**
     * Keyed by back stream index; setBackStream refuses while it is non-empty, so it holds at most
     * one handler.
     */
    private final Map<Integer, AudioBackStreamHandler> backStreamHandlers = new HashMap<>();

    private AvStreamConsumerListener streamConsumerListener;

    /**
     * Becomes AVAILABLE only when an announce reports the backStream capability and at least one
     * usable encoding. It drops to UNAVAILABLE on socket close or on a new announce, and each
     * change is pushed through fireStreamConsumerAvailabilityUpdated.
     */
    private AvStreamConsumerAvailability streamConsumerAvailability = AvStreamConsumerAvailability.UNSUPPORTED;
    
    /**
     * Package-private, and it needs a CreateToken that only create can make, so every instance
     * goes through create, which also sets the parameters. A null token fails with
     * NullPointerException.
     */
    AlbenexStreamPassiveAvStream(CreateToken token, ScheduledExecutorService executor, CodecManager codecManager, String name, AlbenexStreamBackChannelSettings backChannelSettings) {
        super(executor, codecManager, name, null);
        Objects.requireNonNull(token, "token required to construct this object");
        this.backChannelSettings = backChannelSettings;
    }

    public static class CreateToken {
        private CreateToken() {}
    }

    /**
     * The supplier gets a fresh token and may build a subclass; setParameters runs after
     * construction and before the stream is handed out.
     */
    static <R extends AlbenexStreamPassiveAvStream> R create(Function<CreateToken, R> supplier) {
        R stream = supplier.apply(new CreateToken());
        stream.setParameters(false, true, true, null);
        return stream;
    }
    
    /**
     * Marks the stream closed under the lock first, so a racing getWebSocketListener refuses new
     * sockets. It then closes the current listener without asking for a reconnect.
     */
    @Override
    public void close() {
        synchronized (mutex) {
            closed = true;
        }
        
        closeWsListener(wsListener, "stream closed", false);
    }

    @Override
    protected boolean isStreamAvailable() {
        return wsListener != null;
    }

    @Override
    protected boolean canSendEarlyMeta() {
        return wsListener != null && (videoMeta != null || audioMeta != null);
    }

    @Override
    protected void connect() {
        // ignore
    }

    /**
     * Called once the last receiver has gone; it drops the socket and does not ask for a
     * reconnect.
     */
    @Override
    protected void stopIfRequired() {
        closeWsListener(wsListener, "last listener disconnected", false);
    }

    /**
     * Unlike stopIfRequired, this closes with reconnect enabled, so connectIfRequired is queued on
     * the executor after the socket is dropped.
     */
    @Override
    protected void receiveTimeout(int secsElapsed) {
        closeWsListener(wsListener, "no frames received", true);
    }

    /**
     * Works in two locked phases. The first records the old listener, or returns null if the
     * stream is closed. The old listener is then closed outside the lock, because closeWsListener
     * notifies receivers and listeners. The second phase installs a fresh listener after clearing
     * metadata and back-stream state.
     */
    public Session.Listener getWebSocketListener() {
        WsListener closeMe;
        
        synchronized (mutex) {
            if (closed) {
                return null;
            }
            
            LOG.info("%s: Accepting web socket", this);
            closeMe = wsListener;
        }

        closeWsListener(closeMe, "new websocket received", false);

        synchronized (mutex) {
            // Another thread may have installed a listener between the two locked blocks;
            // returning null rejects this socket rather than replacing that one.
            if (wsListener != null) {
                return null;
            }

            videoMeta = null;
            audioMeta = null;

            // Any back-stream handler from the previous socket is detached here, and capabilities
            // and encodings are forgotten until the new device announces them.
            clearBackStreams();

            wsListener = new WsListener();
            
            return wsListener;
        }
    }
    
    /**
     * Does nothing for a null listener. The session is closed and the field cleared only if the
     * listener is still current, but receivers are always told the stream is gone and AVAILABLE
     * always drops to UNAVAILABLE. Receivers are gathered under the lock and notified after it is
     * released.
     */
    private void closeWsListener(WsListener listener, String reason, boolean initiateReconnectIfRequired) {
        if (listener == null) {
            return;
        }

        AvStreamConsumerAvailability updatedAvailaibility = null;
        ArrayList<AvStreamReceiverWrapper> sendClosed;
        synchronized (mutex) {
            LOG.info("%s: closeWsListener: reason = \"%s\", %s initiate reconnect", this, reason, initiateReconnectIfRequired ? "" : "DO NOT");

            // The heartbeat started after a successful START has to stop once the socket is gone.
            stopHeartbeatTimer();

            // A listener that was already replaced must not close or clear the session of its
            // successor.
            if (wsListener == listener) {
                wsListener.closeSession();
                wsListener = null;
            }
            
            // Only collects the receivers to notify; the notification happens in
            // completeReportStreamGone outside the lock.
            sendClosed = startReportStreamGone(reason);

            if (streamConsumerAvailability == AvStreamConsumerAvailability.AVAILABLE) {
                streamConsumerAvailability = AvStreamConsumerAvailability.UNAVAILABLE;
                updatedAvailaibility = AvStreamConsumerAvailability.UNAVAILABLE;
            }
        }
        
        completeReportStreamGone(sendClosed);

        if (updatedAvailaibility != null) {
            fireStreamConsumerAvailabilityUpdated(updatedAvailaibility);
        }

        // The reconnect runs on the executor, so it never runs in the caller's thread or under its
        // locks.
        if (initiateReconnectIfRequired) {
            executor.execute(() -> connectIfRequired());
        }
    }

    /**
     * Receives decoded or transcoded audio from another AvStream and forwards it to the device.
     * streamStarting sends BACKSTART, and its success callback creates the frame queue;
     * audioStreamFrame fills that queue, which calls sendBackStreamFrame with chunks. The expected
     * indices come from the encoding chosen in setBackStream, and the actual ones are re-resolved
     * at start.
     */
    private class AudioBackStreamHandler implements AvStreamReceiver {
        final int expectedStreamIdx;
        final int expectedEncodingIdx;

        final AvStream avStream;
        final AvStreamReceiverWrapper receiverWrapper;

        /**
         * streamIdx is set in streamStarting and written into byte 2 of each frame header.
         * baseTimestamp stays null until the first packet, and sequenceNumber counts frames from
         * 0.
         */
        int streamIdx;
        Long baseTimestamp = null;
        long lastTimestamp = 0;
        int lastSentTimestamp = 0;
        int sequenceNumber = 0;

        /**
         * Set only when the BACKSTART send succeeds; it gates both frame sending and the BACKSTOP
         * message.
         */
        private boolean isBackStreamInProgress;

        /**
         * Stays null until BACKSTART succeeds, so frames arriving earlier are dropped in
         * audioStreamFrame.
         */
        private AudioFrameQueue backChannelFrameQueue;

        public AudioBackStreamHandler(int expectedStreamIdx, int expectedEncodingIdx, AvStream avStream, AvStreamConstraints constraints) {
            this.expectedStreamIdx = expectedStreamIdx;
            this.expectedEncodingIdx = expectedEncodingIdx;
            this.avStream = avStream;
            this.receiverWrapper = new AvStreamReceiverWrapper(this, constraints);
        }

        void attachReceiver() {
            avStream.addStreamReceiver(receiverWrapper);
        }

        void detachReceiver() {
            avStream.removeStreamReceiver(receiverWrapper);
        }

        /**
         * Timestamps are made relative to the first packet and accumulated as deltas. Example:
         * packets at 1000, 1160 and 1480 set base 1000 and give 0, then 0+160=160, then
         * 160+320=480. The long difference is cast to int, and the running int sum wraps past
         * Integer.MAX_VALUE.
         */
        private int computeTimestamp(long packetTimestamp) {
            if (baseTimestamp == null) {
                this.baseTimestamp = packetTimestamp;
            }

            long currentTimestamp = packetTimestamp - baseTimestamp;
            // NOTE: The device is pretty simple, expecting packet to be sent on a regular schedule. We need to
            // keep values between packets to ensure that the gap is ironed out in case the source timestamp gaps.
            this.lastSentTimestamp += (int) (currentTimestamp - lastTimestamp);
            this.lastTimestamp = currentTimestamp;
            return lastSentTimestamp;
        }

        private void writeBackStreamFrameHeader(long timestamp, ByteBuffer buffer) {
            var currentTimestamp = computeTimestamp(timestamp);
            // The stream index is cast to a byte, so only its low 8 bits reach the device.
            buffer.put((byte) 0);
            buffer.put((byte) 0);
            buffer.put((byte) streamIdx);
            buffer.put((byte) 0);
            buffer.putInt(currentTimestamp);
            buffer.putInt(sequenceNumber);

            // Incremented after writing, so the first frame carries sequence 0 and each later
            // frame one more.
            sequenceNumber++;
        }

        private ByteBuffer createBackStreamPacket(long timestamp, ByteBuffer audioData) {
            // Sized from audioData.remaining() before put consumes the data; put then advances
            // audioData to its limit.
            var buffer = ByteBuffer.allocate(ALBENEX_STREAM_FRAME_HEADER_SIZE + audioData.remaining());
            buffer.order(ByteOrder.BIG_ENDIAN);
            writeBackStreamFrameHeader(timestamp, buffer);
            buffer.put(audioData);
            // flip sets the limit to the bytes written and the position to 0, so sendBinary sends
            // exactly header plus payload.
            return buffer.flip();
        }

        private void sendBackStreamFrame(ByteBuffer audioData, long timestamp) {
            // Chunks emitted before BACKSTART is acknowledged, or after a failed start, are
            // discarded with a warning.
            if (!isBackStreamInProgress) {
                LOG.warn("Back stream is not in progress, ignoring audio frame to stream.idx " + expectedStreamIdx);
                return;
            }
    
            Callback callback = Callback.from(() -> {}, throwable -> {
                LOG.error(throwable, "failed to send back stream audio frame to stream.idx %s", expectedStreamIdx);
            });
    
            var frame = createBackStreamPacket(timestamp, audioData);
            // The lock keeps wsListener and its session from being swapped between the null checks
            // and the send; a missing socket drops the frame silently.
            synchronized (AlbenexStreamPassiveAvStream.this.mutex) {
                if (AlbenexStreamPassiveAvStream.this.wsListener != null && AlbenexStreamPassiveAvStream.this.wsListener.wsSession != null) {
                    AlbenexStreamPassiveAvStream.this.wsListener.wsSession.sendBinary(frame, callback);
                }
            }
        }

        /**
         * Builds the JSON entry for BACKSTART from the metadata of the audio actually arriving,
         * not from the device's advertised encoding.
         */
        private AudioBackStreamStartDto createAudioBackStartMessage(int streamIndex, int encodingIndex, RtspAudioStreamMetadata metadata) {
            var message = new AudioBackStreamStartDto();
            message.idx = streamIndex;
            message.encodingIdx = encodingIndex;
            message.type = "audio";
            message.codec = metadata.codec.toString();
            message.timebase = metadata.clock;
            message.sampleRate = metadata.sampleRate;
            message.sampleBits = metadata.sampleBits;
            message.channels = metadata.channels;
            return message;
        }

        /**
         * Returns the first accepted encoding compatible with the incoming audio, or null.
         * acceptedEncodings is a HashSet, so when several match, which one wins depends on its
         * iteration order.
         */
        private AudioBackStreamMetadata findMatchingEncoding(AudioStreamMetadata metadata) {
            return AlbenexStreamPassiveAvStream.this.acceptedEncodings.stream()
                    .filter(encoding -> encoding.isCompatible(metadata))
                    .findFirst()
                    .orElse(null);
        }

        /**
         * A mismatch with the expected indices is only logged; the encoding found now decides
         * streamIdx and the BACKSTART contents. With no matching encoding, or no socket, nothing
         * is sent, the queue stays null and every later frame is dropped.
         */
        @Override
        public void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
            var encoding = findMatchingEncoding(audioMeta);
            if (encoding == null) {
                LOG.error("unable to find acceptable encoding during back stream start");
                return;
            }

            if (encoding.streamIdx != this.expectedStreamIdx) {
                LOG.warn("expected stream index %s - actual stream index %s", this.expectedStreamIdx, encoding.streamIdx);
            }

            if (encoding.encodingIdx != this.expectedEncodingIdx) {
                LOG.warn("expected encoding index %s - actual encoding index %s", this.expectedEncodingIdx, encoding.encodingIdx);
            }

            this.streamIdx = encoding.streamIdx;

            var message = createAudioBackStartMessage(encoding.streamIdx, encoding.encodingIdx, audioMeta);

            synchronized (AlbenexStreamPassiveAvStream.this.mutex) {
                if (AlbenexStreamPassiveAvStream.this.wsListener != null) {
                    var callback = Callback.from(() -> {
                        isBackStreamInProgress = true;
                        // The queue is sized from the incoming sample width and the configured
                        // threshold; each chunk it emits is sent with the meta timestamp, and the
                        // meta is then released.
                        backChannelFrameQueue = new AudioFrameQueue(audioMeta.sampleBits, AlbenexStreamPassiveAvStream.this.backChannelSettings.txSampleThreshold(), (meta, buffer) -> {
                            sendBackStreamFrame(buffer, meta.timestamp);
                            meta.release();
                        });
                    }, e -> LOG.warn("failed to send back stream start message"));

                    AlbenexStreamPassiveAvStream.this.wsListener.sendBackStartMsg(Collections.singletonList(message), callback);
                }
            }
        }

        /**
         * Sends BACKSTOP with this handler's stream index, but only when a socket exists and
         * BACKSTART had succeeded. An error string is just logged.
         */
        @Override
        public void streamStopped(String error) {
            if (error != null) {
                LOG.error("error on back stream %s", error);
            }

            synchronized (AlbenexStreamPassiveAvStream.this.mutex) {
                if (AlbenexStreamPassiveAvStream.this.wsListener != null) {
                    var callback = Callback.from(() -> {}, e -> LOG.warn("failed to send back stream stop message"));
                    if (this.isBackStreamInProgress) {
                        AlbenexStreamPassiveAvStream.this.wsListener.sendBackStopMsg(Collections.singletonList(this.streamIdx), callback);
                    }
                }
            }
        }

        @Override
        public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            // A null queue means BACKSTART has not been acknowledged yet.
            if (this.backChannelFrameQueue == null) {
                LOG.warn("back stream frame received but queue is uninitialized");
                return;
            }

            // A null frame flushes whatever samples the queue is still holding; otherwise the
            // frame is enqueued as an NIO view of the ByteBuf.
            if (frame != null) {
                this.backChannelFrameQueue.enqueueSamples(frameMeta, frame.nioBuffer());
            } else {
                this.backChannelFrameQueue.flush();
            }
        }

        @Override
        public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            // The constraints built for this handler set wantVideo to false, so a video frame
            // means the source ignored them.
            throw new UnsupportedOperationException("unexpected video frame received by audio back stream handler");
        }

    }

    /**
     * Maps the announce's framing name for an H264 stream to how NAL units are delimited in its
     * packets. An unknown name throws IOException, which makes the whole announce fail.
     */
    enum H264Framing {
        NAKED_NAL,
        ANNEXB,
        LENGTH;

        static H264Framing fromName(String name) throws IOException {
            switch (name) {
            case "nal_unit":
                return H264Framing.NAKED_NAL;
            case "annexb_nals":
                return H264Framing.ANNEXB;
            case "length_coded_nals":
                return H264Framing.LENGTH;
            default:
                throw new IOException(String.format("unsupported framing %s", name));
            }
        }
    }

    /**
     * One instance per accepted socket. wsSession is held from open until close or disconnect, and
     * wsStreams maps each announced stream index to the handler for its binary packets. wsStreams
     * is rebuilt on every text message.
     */
    public class WsListener implements Session.Listener.AutoDemanding {
        /**
         * Value of byte 1 that marks a binary packet as media.
         */
        private static final int PACKET_MEDIA = 0;

        private Session wsSession;
        private final HashMap<Integer,StreamDataHandler> wsStreams = new HashMap<>();

        /**
         * Without a session the callback fails at once, so failure paths such as the forced close
         * in closeSession still run.
         */
        private void sendWsString(String message, Callback callback) {
            if (wsSession == null) {
                LOG.error("WsListener.sendWsString: no session");
                callback.fail(new Exception("WsListener.sendWsString: no session"));
                return;
            }

            wsSession.sendText(message, callback);
        }

        /**
         * Asks the device to disconnect first, then closes the session whether that send succeeds
         * or fails. With no session, only the debug timing is closed.
         */
        public void closeSession() {
            LOG.info("WsListener.close");

            if (debugTiming != null) {
                debugTiming.close();
            }

            if (wsSession != null) {
                var callback = Callback.from(this::unconditionalCloseSession, e -> {
                    LOG.error("failed to send 'disconnect' message");
                    unconditionalCloseSession();
                });
                sendWsString(StreamCommand.DISCONNECT.getCommandString(), callback);
            }
        }

        /**
         * Schedules the hard disconnect through safeCloseWebSocketSession before forgetting the
         * session.
         */
        private void unconditionalCloseSession() {
            safeCloseWebSocketSession(executor, wsSession);
            wsSession = null;
        }

        /**
         * Packets start with a 4-byte prefix: byte 1 is the packet type and byte 2 the stream
         * index, read with absolute gets so the buffer position is untouched. Example: a 10-byte
         * media packet with byte 2 equal to 1 hands a 6-byte slice to the handler for stream 1.
         * The handler is looked up under the lock but called outside it, and it completes the
         * callback.
         */
        @Override
        public void onWebSocketBinary(ByteBuffer buffer, Callback callback) {
            StreamDataHandler mediaHdlr = null;
            var len = buffer.remaining();

            synchronized (mutex) {
                if (this != wsListener) {
                    return;
                }

                // Packets shorter than the prefix are acknowledged and dropped, so the socket
                // keeps demanding data.
                if (buffer.remaining() < 4) {
                    LOG.warn("WsListener: short packet (%s)", len);
                    callback.succeed();
                    return;
                }

                int packetType = buffer.get(1);
                if (packetType == PACKET_MEDIA) {
                    int streamIdx = buffer.get(2);
                    mediaHdlr = wsStreams.get(streamIdx);
                } else {
                    LOG.warn("WsListener: unrecognized packet type (%s)", packetType);
                }
            }

            if (mediaHdlr != null) {
                mediaHdlr.handleMediaPacket(buffer.slice(4, len - 4), callback);
            } else {
                // Non-media packets, and media for an index with no handler, are acknowledged and
                // discarded.
                callback.succeed();
            }
        }

        /**
         * The session is cleared even on a replaced listener. Only the current listener closes the
         * stream, and it asks for a reconnect.
         */
        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            synchronized (mutex) {
                this.wsSession = null;

                if (this != wsListener) {
                    return;
                }

                LOG.info("WsListener.onWebSocketClose");
            }

            closeWsListener(this, "web socket closed", true);
        }

        /**
         * A socket that opens on a listener already replaced is closed at once. For the current
         * one, stream metadata is reset to no rotation until an orientation packet says otherwise.
         */
        @Override
        public void onWebSocketOpen(Session session) {
            synchronized (mutex) {
                if (this != wsListener) {
                    safeCloseWebSocketSession(executor, session);
                    return;
                }

                LOG.info("WsListener.onWebSocketConnect");

                this.wsSession = session;

                AlbenexStreamPassiveAvStream.this.streamMeta = new AvStreamMetadata(false, SimpleTransformMatrix.IDENT);
            }
        }

        /**
         * Errors on a replaced listener are ignored; on the current one they close with reconnect.
         */
        @Override
        public void onWebSocketError(Throwable cause) {
            synchronized (mutex) {
                if (this != wsListener) {
                    return;
                }

                LOG.error(cause, "WsListener.onWebSocketError");
            }

            closeWsListener(this, "web socket error", true);
        }

        /**
         * Each text message is a full announce and is handled as a reset. Under the lock,
         * metadata, stream handlers and back streams are cleared and receivers are collected; they
         * are notified after the lock is released. The lock is then retaken and currency rechecked
         * before parsing, because another socket may have taken over meanwhile. Parsing,
         * availability and the START send happen under that second lock.
         */
        @Override
        public void onWebSocketText(String message) {
            AvStreamConsumerAvailability updatedAvailability = null;
            ArrayList<AvStreamReceiverWrapper> sendClosed;
            synchronized (mutex) {
                if (this != wsListener) {
                    return;
                }

                videoMeta = null;
                audioMeta = null;

                sendClosed = startReportStreamGone("meta updated");

                wsStreams.clear();

                // clearBackStreams takes the mutex again, which Java monitors allow; the handlers
                // are detached while this outer lock is still held.
                clearBackStreams();

                if (streamConsumerAvailability == AvStreamConsumerAvailability.AVAILABLE) {
                    streamConsumerAvailability = AvStreamConsumerAvailability.UNAVAILABLE;
                    updatedAvailability = AvStreamConsumerAvailability.UNAVAILABLE;
                }
            }

            completeReportStreamGone(sendClosed);

            if (updatedAvailability != null) {
                fireStreamConsumerAvailabilityUpdated(updatedAvailability);
                updatedAvailability = null;
            }

            LOG.info("WsListener.onWebSocketText %s", message);

            String error = null;
            boolean retry = false;
            synchronized (mutex) {
                if (this != wsListener) {
                    return;
                }

                AlbenexStreamRxMessageDto dto = null;

                try {
                    dto = AlbenexStreamPassiveAvStream.GSON.fromJson(message, AlbenexStreamRxMessageDto.class);
                } catch (Throwable t) {
                    error = "failed to parse message";
                    LOG.error(t, "WsListener: %s", error);
                }

                if (error == null) {
                    try {
                        parseJsonMessage(dto);

                        // Both the capability and at least one usable encoding are needed; an
                        // empty encoding list leaves the stream UNSUPPORTED even when the
                        // capability is present.
                        boolean canBackStream = AlbenexStreamPassiveAvStream.this.deviceCapabilities.contains(AlbenexStreamRxMessageDto.Capability.backStream)
                                && !AlbenexStreamPassiveAvStream.this.acceptedEncodings.isEmpty();

                        AvStreamConsumerAvailability calculatedAvailability = canBackStream
                                ? AvStreamConsumerAvailability.AVAILABLE
                                : AvStreamConsumerAvailability.UNSUPPORTED;

                        if (calculatedAvailability != streamConsumerAvailability) {
                            streamConsumerAvailability = calculatedAvailability;
                            updatedAvailability = calculatedAvailability;
                        }
                    } catch (Throwable t) {
                        LOG.error(t, "WsListener: failed to parse announce");
                        error = "error parsing metadata";
                    }
                }

                // A valid announce whose streams are all orientation, unknown types or unknown
                // codecs still counts as having no streams.
                if (error == null && videoMeta == null && audioMeta == null) {
                    LOG.info("No recognized streams found in JSON message");
                    error = "no streams";
                }

                if (error == null) {
                    var stream = AlbenexStreamPassiveAvStream.this;
                    // The heartbeat starts only once START has been sent; a failed send closes
                    // this listener.
                    var callback = Callback.from(() -> stream.startHeartbeatTimer(), e -> {
                        String innerError = "failed to send 'start' message";
                        LOG.error(innerError);
                        closeWsListener(this, innerError, retry);
                    });

                    sendWsString(StreamCommand.START.getCommandString(), callback);
                }
            }

            // Runs after the lock is released, including on error, when one or both metas may be
            // null.
            outputMeta();

            if (updatedAvailability != null) {
                fireStreamConsumerAvailabilityUpdated(updatedAvailability);
            }

            if (error != null) {
                closeWsListener(this, error, retry);
            }
        }

        /**
         * Requires ver to be exactly 0 and at least one stream; any failure throws IOException,
         * which onWebSocketText reports as a metadata error. Capabilities and back-stream
         * encodings are appended with null entries skipped; both collections were emptied earlier
         * by clearBackStreams.
         */
        private void parseJsonMessage(AlbenexStreamRxMessageDto dto) throws IOException {
            if (dto == null) {
                throw new IOException("no object in payload");
            }

            if (dto.ver == null || dto.ver != 0) {
                throw new IOException("unexpected ver " + dto.ver);
            }

            if (dto.streams == null || dto.streams.isEmpty()) {
                throw new IOException("no streams");
            }

            // The list position is passed only so that error messages can name the bad entry.
            for (int sIndex = 0; sIndex < dto.streams.size(); sIndex++) {
                parseStream(dto.streams.get(sIndex), sIndex);
            }

            if (dto.capabilities != null) {
                dto.capabilities.stream()
                        .filter(Objects::nonNull)
                        .forEach(deviceCapabilities::add);

                LOG.info("Reported device capabilities: %s", deviceCapabilities);
            }

            if (dto.backStreams != null) {
                dto.backStreams.stream()
                        .filter(Objects::nonNull)
                        .flatMap(this::parseEncodingsFromBackstream)
                        .forEach(acceptedEncodings::add);

                LOG.info("Encodings supported by device: %s", acceptedEncodings);
            }
        }

        /**
         * idx, type and codec are required for every entry, orientation included, even though
         * orientation does not use the codec. Only the first usable video and first usable audio
         * stream are kept, because later ones see the meta already set.
         */
        private void parseStream(AlbenexStreamRxMessageDto.Stream s, int sIndex) throws IOException {
            if (s.idx == null) {
                throw new IOException("no stream idx for stream " + sIndex);
            }

            if (s.type == null) {
                throw new IOException("no type for stream " + sIndex);
            }

            if (s.codec == null) {
                throw new IOException("no codec for stream " + sIndex);
            }
            switch (s.type) {
            case "video":
                // assume only first video stream is used
                if (videoMeta == null) {
                    parseVideoMetadata(s);
                }

                break;
            case "audio":
                // assume only first audio stream is used
                if (audioMeta == null) {
                    parseAudioMetadata(s);
                }

                break;
            case "orientation":
                parseStreamMetadata(s);

                break;
            default:
                LOG.info("Ignoring unknown stream type %s", s.type);
                break;
            }
        }

        /**
         * An unknown codec leaves audioMeta null, so no handler is registered and packets for that
         * index are dropped in onWebSocketBinary. AAC additionally needs exactly one hex header as
         * extra data.
         */
        private void parseAudioMetadata(AlbenexStreamRxMessageDto.Stream s) throws IOException {
            switch (s.codec) {
            case "ULAW":
                audioMeta = createAudioMetadata(Codec.ULAW, s);
                break;
            case "MP2":
                audioMeta = createAudioMetadata(Codec.MP2, s);
                break;
            case "PCM_S16LE":
                audioMeta = createAudioMetadata(Codec.PCM_S16LE, s);
                break;
            case "AAC":
                audioMeta = createAudioMetadata(Codec.AAC, s, parseSimpleExtraData(s, "AAC"));
                break;
            default:
                LOG.info("Ignoring unknown audio codec %s", s.codec);
                break;
            }

            // audioMeta was null on entry, so a non-null value here means this stream was just
            // accepted.
            if (audioMeta != null) {
                BiConsumer<RtspFrameMeta,ByteBuf> outputFrame = (meta,frame)-> {
                    if (debugTiming != null) {
                        debugTiming.addAudioPacket(meta, frame.readableBytes());
                    }

                    outputAudioFrame(meta, frame);
                };
                wsStreams.put(s.idx, new SimpleAudioStreamHandler(outputFrame));
            }
        }

        private void parseVideoMetadata(AlbenexStreamRxMessageDto.Stream s) throws IOException {
            // The DAR has to be set before the metadata is built, because createH264Metadata and
            // createMpeg4Metadata read dar.
            if (s.dar != null) {
                setDar(VideoDar.from(s.dar.width, s.dar.height));
            } else {
                setDar(VideoDar.SQUARE_PIXELS);
            }

            BiConsumer<RtspFrameMeta,ByteBuf> outputFrame = (meta,frame)-> {
                if (debugTiming != null) {
                    debugTiming.addVideoPacket(meta, frame.readableBytes());
                }
                outputVideoFrame(meta, frame, false);
            };
            StreamDataHandler handler;
            switch (s.codec) {
            case "H264":
                videoMeta = createH264Metadata(s);
                // Framing is parsed after videoMeta is set; an unknown framing still throws and
                // makes the whole announce fail.
                var framing = H264Framing.fromName(s.getFraming());
                handler = new H264StreamHandler(outputFrame, framing);
                break;
            case "MPEG4":
                videoMeta = createMpeg4Metadata(s);
                handler = new Mpeg4StreamHandler(outputFrame);
                break;
            default:
                LOG.info("Ignoring unknown video codec %s", s.codec);
                handler = null;
                break;
            }

            if (handler != null) {
                wsStreams.put(s.idx, handler);
            }
        }

        /**
         * Each header is a hex-encoded NAL unit. SPS and PPS must both be present, the frame size
         * comes from the decoded SPS, and a pixel format is applied only when one can be derived.
         * Malformed hex throws, and onWebSocketText catches that.
         */
        private RtspVideoStreamMetadata createH264Metadata(AlbenexStreamRxMessageDto.Stream s) throws IOException {
            List<ByteBuffer> nals = new ArrayList<>();
            if (s.headers == null) {
                throw new IOException("no headers found for H264 stream");
            }
            for (var header : s.headers) {
                nals.add(ByteBuffer.wrap(Hex.decode(header)));
            }
            H264ExtraData ed = H264ExtraData.fromNals(nals);

            if (!ed.hasSpsAndPps()) {
                throw new IOException("failed to find SPS and PPS nal in H264 extra data");
            }

            var sps = ed.decodeSps();
            if (sps == null) {
                throw new IOException("failed to decode SPS in H264 extra data");
            }

            var pf = sps.computePixelFormat();
            var vsm = new VideoStreamMetadata(Codec.H264,
                                              new Dimension(sps.frameWidth, sps.frameHeight),
                                              dar, 0.0,
                                              ed.toExtraData());
            if (pf != null) {
                vsm.setPixelFormat(pf.pixelFormat, pf.range);
            }
            return new RtspVideoStreamMetadata(vsm, s.getTimebase(), null);
        }

        /**
         * Requires exactly one hex header: none and two are both rejected with IOException.
         */
        private byte[] parseSimpleExtraData(AlbenexStreamRxMessageDto.Stream s, String codec) throws IOException {
            if (s.headers == null) {
                throw new IOException("no headers found for " + codec + " stream");
            }

            if (s.headers.size() != 1) {
                throw new IOException("expected 1 header for " + codec + " stream, got: " + s.headers.size());
            }

            return Hex.decode(s.headers.getFirst());
        }

        /**
         * The single header is parsed only to find the VideoObjectLayer for the frame size; the
         * raw bytes become the extra data.
         */
        private RtspVideoStreamMetadata createMpeg4Metadata(AlbenexStreamRxMessageDto.Stream s) throws IOException {
            byte[] extraData = parseSimpleExtraData(s, "MPEG4");
            Mpeg4Part2ExtraData ed = new Mpeg4Part2ExtraData(extraData);
            Mpeg4Part2VolHeader vol = ed.volHeader;
            if (vol == null) {
                throw new IOException("failed to decode VideoObjectLayer in MPEG4 extra data");
            }
            return new RtspVideoStreamMetadata(new VideoStreamMetadata(Codec.MPEG4,
                                                                       new Dimension(vol.width, vol.height),
                                                                       dar, 0.0,
                                                                       extraData),
                                               s.getTimebase(), null);
        }

        private RtspAudioStreamMetadata createAudioMetadata(Codec codec, AlbenexStreamRxMessageDto.Stream s) throws IOException {
            return createAudioMetadata(codec, s, null);
        }

        /**
         * Example checks: channels 1 and sample rate 8000 pass; sample bits of 16 pass, while 12
         * (not a multiple of 8) and 0 are rejected.
         */
        private RtspAudioStreamMetadata createAudioMetadata(Codec codec, AlbenexStreamRxMessageDto.Stream s, byte[] extraData) throws IOException {
            if (s.channels < 1) {
                throw new IOException("Invalid audio channel count " + s.channels);
            }

            if (s.sample_rate < 1) {
                throw new IOException("Invalid audio sample rate " + s.sample_rate);
            }

            if (s.getSampleBits() <= 0 || s.getSampleBits() % 8 != 0) {
                throw new IOException("Invalid audio sample bits " + s.getSampleBits());
            }

            return new RtspAudioStreamMetadata(
                new AudioStreamMetadata(
                    codec,
                    s.sample_rate,
                    s.getSampleBits(),
                    s.channels,
                    AudioStreamMetadata.getAudioChannelMode(s.channel_desc),
                    extraData,
                    null),
                s.getTimebase(),
                null);
        }

        /**
         * Orientation updates replace the stream metadata and report the stream as gone, with the
         * new transform as the reason.
         */
        private void parseStreamMetadata(AlbenexStreamRxMessageDto.Stream s) {
            var handler = new MetadataStreamHandler(metadata -> {
                AlbenexStreamPassiveAvStream.this.streamMeta = metadata;
                reportStreamGone(String.format("rotated %s", metadata.transform));
            });
            wsStreams.put(s.idx, handler);
        }

        /**
         * Turns one advertised back stream into its usable encodings, each tagged with that back
         * stream's index; a back stream without encodings contributes none.
         */
        private Stream<AudioBackStreamMetadata> parseEncodingsFromBackstream(AlbenexStreamRxMessageDto.AudioBackStream audioBackStream) {
            var streamIdx = audioBackStream.idx;
            var encodings = audioBackStream.encodings;
            if (CollectionUtil.isEmpty(encodings)) {
                LOG.warn("Device %s back stream %s reported no encodings", AlbenexStreamPassiveAvStream.this.name, streamIdx);
                return Stream.empty();
            }

            return encodings.stream()
                    .map(encoding -> parseEncoding(streamIdx, encoding))
                    .filter(Objects::nonNull);
        }

        /**
         * Returns null for a null entry, a missing codec or channel count, an empty sample-rate
         * list or a codec name Codec.forName does not know; the caller filters out those nulls.
         * Because empty rate lists are rejected here, computeBackStreamConstraints always finds a
         * maximum.
         */
        private AudioBackStreamMetadata parseEncoding(int backStreamIdx, AlbenexStreamRxMessageDto.AudioBackStream.Encoding encoding) {
            if (encoding == null) {
                LOG.warn("Device %s back stream %s reported invalid encoding", AlbenexStreamPassiveAvStream.this.name, backStreamIdx);
                return null;
            }

            if (encoding.codec == null) {
                LOG.warn("Device %s back stream %s reported no codec", AlbenexStreamPassiveAvStream.this.name, backStreamIdx);
                return null;
            }

            if (encoding.channels == null) {
                LOG.warn("Device %s back stream %s reported no channels", AlbenexStreamPassiveAvStream.this.name, backStreamIdx);
                return null;
            }

            if (CollectionUtil.isEmpty(encoding.sampleRates)) {
                LOG.warn("Device %s back stream %s reported no sample rates", AlbenexStreamPassiveAvStream.this.name, backStreamIdx);
                return null;
            }

            var codec = Codec.forName(encoding.codec);
            if (codec == null) {
                LOG.warn("Device %s back stream %s reported unrecognised codec '%s'", AlbenexStreamPassiveAvStream.this.name, backStreamIdx, encoding.codec);
                return null;
            }

            return new AudioBackStreamMetadata(backStreamIdx, encoding.encodingIdx, codec, encoding.sampleRates, encoding.channels);
        }

        /**
         * The text frame is the command string, a newline, then a JSON array of start entries. The
         * wrapper logs a failure before passing it to the caller's callback.
         */
        private void sendBackStartMsg(List<AudioBackStreamStartDto> streams, Callback callback) {
            var msgData = AlbenexStreamPassiveAvStream.GSON.toJson(streams);
            var innerCallback = Callback.from(
                    callback::succeed,
                    throwable -> {
                        LOG.error("WsListener.sendBackStartMsg: failed to send '%s' message", StreamCommand.BACKSTART.getCommandString());
                        callback.fail(throwable);
                    });

            sendWsString(StreamCommand.BACKSTART.getCommandString() + "\n" + msgData, innerCallback);
        }

        /**
         * Same framing as BACKSTART; for a single index 2 the JSON part is "[2]".
         */
        private void sendBackStopMsg(List<Integer> streams, Callback callback) {
            var msgData = AlbenexStreamPassiveAvStream.GSON.toJson(streams);
            var innerCallback = Callback.from(
                    callback::succeed,
                    throwable -> {
                        LOG.error("WsListener.sendBackStopMsg: failed to send '%s' message", StreamCommand.BACKSTOP.getCommandString());
                        callback.fail(throwable);
                    });

            this.sendWsString(StreamCommand.BACKSTOP.getCommandString() + "\n" + msgData, innerCallback);
        }

    }

    // need to make sure we close web socket fast
    public static void safeCloseWebSocketSession(ScheduledExecutorService executor, Session session) {
        // Nothing to close for a null session, and no disconnect is scheduled.
        if (session == null) {
            return;
        }

        try {
            session.close();
        } catch (Throwable t) {
            LOG.error(t, "Failed to safely close websocket session");
        } finally {
            // Scheduled in finally, so the hard disconnect 4 seconds later happens whether or not
            // the graceful close threw; its own errors are ignored.
            executor.schedule(() -> {
                try {
                    session.disconnect();
                } catch (Throwable e) {
                    // pass
                }
            }, 4, TimeUnit.SECONDS);
        }
    }

    /**
     * Pairs an encoding with a score that rankAcceptableEncodings sets after construction.
     */
    private static class RankedEncoding {
        int score;
        final AudioBackStreamMetadata encoding;

        private RankedEncoding(AudioBackStreamMetadata encoding) {
            this.encoding = encoding;
        }
    }

    @FunctionalInterface
    public interface AlbenexStreamBackStreamToken {
        void release();
    }

    /**
     * Asks the source for audio only, in the device's codec and channel count, transcoded only if
     * required, with a gain cap when AGC is on. The sample rate is the highest one advertised: for
     * rates 8000 and 16000 it asks for 16000.
     */
    private AvStreamConstraints computeBackStreamConstraints(AudioBackStreamMetadata encoding) {
        var constraints = new AvStreamConstraints();
        constraints.wantVideo = false;
        constraints.audioCodec = encoding.codec;
        constraints.atranscode = AvStreamConstraints.Transcode.IFREQUIRED;
        constraints.audioChannels = encoding.channels;

        if (this.backChannelSettings.agcEnabled()) {
            constraints.maxGain = this.backChannelSettings.maxGain();
        }

        constraints.audioSampleRate = encoding.sampleRates
                .stream()
                .max(Integer::compare)
                .orElseThrow();

        return constraints;
    }

    /**
     * AAC scores 30, PCM_S16LE 20 and ULAW 10; any other codec keeps 0 but stays eligible.
     */
    private List<RankedEncoding> rankAcceptableEncodings(Collection<AudioBackStreamMetadata> encodings) {
        var rankedEncodings = new ArrayList<RankedEncoding>();
        for (var encoding : encodings) {
            var rankedEncoding = new RankedEncoding(encoding);
            if (ObjectUtil.areEqual(encoding.codec, Codec.AAC)) {
                rankedEncoding.score += 30;
            } else if (ObjectUtil.areEqual(encoding.codec, Codec.PCM_S16LE)) {
                rankedEncoding.score += 20;
            } else if (ObjectUtil.areEqual(encoding.codec, Codec.ULAW)) {
                rankedEncoding.score += 10;
            }

            rankedEncodings.add(rankedEncoding);
        }

        return rankedEncodings;
    }

    /**
     * Returns null when no encodings were announced. For example, with ULAW and AAC both accepted,
     * AAC wins. Among equal scores the winner depends on the HashSet's iteration order.
     */
    private AudioBackStreamMetadata findPreferredEncoding() {
        if (acceptedEncodings.isEmpty()) {
            LOG.info("list of reported back streams is empty");
            return null;
        }

        return rankAcceptableEncodings(acceptedEncodings)
                .stream()
                .max(Comparator.comparingInt(encoding -> encoding.score))
                .map(rankedEncoding -> rankedEncoding.encoding)
                .orElse(null);
    }

    /**
     * Returns null when the device lacks the capability, a back stream is already attached or no
     * encoding is usable. The handler is registered under the lock so a second call sees it, but
     * the receiver is attached after the lock is released. The returned token detaches it.
     */
    public AlbenexStreamBackStreamToken setBackStream(AvStream avStream) {
        AudioBackStreamHandler handler;
        AlbenexStreamBackStreamToken token;
        synchronized (mutex) {
            if (!deviceCapabilities.contains(AlbenexStreamRxMessageDto.Capability.backStream)) {
                LOG.warn("attempted to start audio back stream on a device without that capability");
                return null;
            }

            if (!backStreamHandlers.isEmpty()) {
                // only one back stream allowed
                LOG.warn("existing back stream handler - ignoring attempt to attach av stream");
                return null;
            }

            AudioBackStreamMetadata selectedEncoding = findPreferredEncoding();
            if (selectedEncoding == null) {
                LOG.warn("unable to find acceptable encoding for back stream");
                return null;
            }

            AvStreamConstraints avStreamConstraints = computeBackStreamConstraints(selectedEncoding);

            handler = new AudioBackStreamHandler(
                    selectedEncoding.streamIdx,
                    selectedEncoding.encodingIdx,
                    avStream,
                    avStreamConstraints
            );

            // Keyed by the chosen back stream index, the same key the token removes.
            backStreamHandlers.put(selectedEncoding.streamIdx, handler);

            // releasing the token removes the handler and stops its back stream
            token = () -> {
                AudioBackStreamHandler stream;
                synchronized (mutex) {
                    // remove returns null on a second release or after clearBackStreams, so the
                    // receiver is detached at most once.
                    stream = backStreamHandlers.remove(selectedEncoding.streamIdx);
                }

                // Detaching stops the receiver, which sends the stop message once.
                if (stream != null) {
                    stream.detachReceiver();
                }
            };
        }

        handler.attachReceiver();
        return token;
    }

    /**
     * Forgets capabilities and encodings and detaches every handler. The handlers are copied and
     * the map cleared under the lock, so each is detached once, after this method's own lock is
     * released.
     */
    private void clearBackStreams() {
        List<AudioBackStreamHandler> handlers;

        synchronized (mutex) {
            deviceCapabilities.clear();
            acceptedEncodings.clear();
            handlers = new ArrayList<>(backStreamHandlers.values());
            backStreamHandlers.clear();
        }

        handlers.forEach(AudioBackStreamHandler::detachReceiver);
    }

    /**
     * A new listener immediately receives the current availability, so it does not have to wait
     * for the next change.
     */
    public void setStreamConsumerAvailabilityListener(AvStreamConsumerListener listener) {
        this.streamConsumerListener = listener;
        if (listener != null) {
            listener.consumerAvailabilityChanged(this.streamConsumerAvailability);
        }
    }

    private void fireStreamConsumerAvailabilityUpdated(AvStreamConsumerAvailability availability) {
        // The field is read once, so a concurrent setStreamConsumerAvailabilityListener cannot
        // null it between the check and the call.
        var listener = this.streamConsumerListener;
        if (listener != null) {
            listener.consumerAvailabilityChanged(availability);
        }
    }

}
