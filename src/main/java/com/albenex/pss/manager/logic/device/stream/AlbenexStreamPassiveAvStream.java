/*
 * Receives audio and video pushed by a remote peer over a WebSocket and feeds it into the
 * inherited stream output. A caller gets a listener from getWebSocketListener; the peer's first
 * text message is JSON describing the streams, which builds the video and audio metadata and one
 * handler per stream index before "start" is sent back. Binary packets are then routed by index to
 * those handlers, which extend timestamps to 64 bits and emit frames. Listener state is guarded by
 * the inherited mutex, and every callback first checks that its listener is still the current one,
 * so events from a replaced socket are ignored. Close, timeout, socket error and
 * last-receiver-gone all end in closeWsListener, which reports the stream gone and may schedule a
 * reconnect.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.AvStreamReceiverWrapper;
import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.codec.RtspMpeg4Part2Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspTimingAnalyzer;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.PixelFormatAndRange;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Sps;
import com.albenex.pss.util.h264.H264Util;
import com.albenex.pss.util.mpeg4part2.Mpeg4Part2ExtraData;
import com.albenex.pss.util.mpeg4part2.Mpeg4Part2VolHeader;
import com.google.gson.Gson;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class AlbenexStreamPassiveAvStream extends BaseSourceAvStream {
    private static final Log LOG = Log.makeLog();
    private static final Gson GSON = new Gson();

    private static final boolean DEBUG_TIMING = false;

    private WsListener wsListener;

    /**
     * Once set, getWebSocketListener returns null for every later socket; nothing shown resets it.
     */
    protected boolean closed = false;
    private RtspTimingAnalyzer debugTiming;

    public AlbenexStreamPassiveAvStream(ScheduledExecutorService executor, CodecManager codecManager, String name) {
        super(executor, codecManager, name, null);
        setParameters(false, true, true, null);
    }

    @Override
    public void close() {
        // The flag is set under the mutex before closing, so a concurrent getWebSocketListener
        // cannot install a fresh listener afterwards; closeWsListener re-checks under the lock
        // that the listener it was given is still current.
        synchronized (mutex) {
            this.closed = true;
        }
        closeWsListener(wsListener, "stream closed", false);
    }

    @Override
    protected boolean isStreamAvailable() {
        // Available as soon as a listener exists, even before any metadata has arrived.
        return wsListener != null;
    }

    @Override
    protected boolean canSendEarlyMeta() {
        return wsListener != null && (videoMeta != null || audioMeta != null);
    }

    @Override
    protected void connect() {
    }

    @SuppressWarnings("FieldCanBeLocal")
    private abstract class StreamDataHandler {
        int idx;
        long baseTimestamp;
        int lastTimestamp;

        /**
         * Packet timestamps are signed 32-bit values. When a value below -100,000,000 follows one
         * above 10,000,000, the counter is taken to have wrapped, and 2^32 is added to the base.
         * Example: last 2,147,000,000, next raw -2,147,000,000 gives base 4,294,967,296 and result
         * 2,147,967,296, which keeps the timeline increasing.
         */
        private long computeTimestamp(int packetTimestamp) {
            if (packetTimestamp < -100_000_000 && lastTimestamp > 10_000_000) {
                baseTimestamp += 0x100000000L;
            }
            lastTimestamp = packetTimestamp;
            return baseTimestamp + packetTimestamp;
        }

        public void handleMediaPacket(ByteBuffer msg) {
            // After the 4-byte header stripped by onWebSocketBinary, a packet needs at least 8
            // bytes: the timestamp word and a second word. The warning adds 4 back so it reports
            // the full packet length.
            if (msg.remaining() < 8) {
                LOG.warn("WsListener: short media packet (%s)", msg.remaining() + 4);
                return;
            }
            msg.order(ByteOrder.BIG_ENDIAN);
            long timestamp = computeTimestamp(msg.getInt());
            // The second header word is read and discarded so that handleFrame receives a buffer
            // positioned at the payload.
            msg.getInt();
            handleFrame(timestamp, msg);
        }

        protected abstract void handleFrame(long timestamp, ByteBuffer data);
    }

    /**
     * Each audio packet is flagged as a key frame and wrapped without copying.
     */
    private class SimpleAudioStreamHandler extends StreamDataHandler {
        @Override
        protected void handleFrame(long timestamp, ByteBuffer data) {
            RtspFrameMeta meta = new RtspFrameMeta(true, timestamp, null);
            if (debugTiming != null) {
                debugTiming.addAudioPacket(meta, data.remaining());
            }
            outputAudioFrame(meta, Unpooled.wrappedBuffer(data));
        }
    }

    @Override
    protected void stopIfRequired() {
        closeWsListener(wsListener, "last listener disconnected", false);
    }

    @Override
    protected void receiveTimeout(int secsElapsed) {
        closeWsListener(wsListener, "no frames received", true);
    }

    /**
     * This works in two phases. Under the lock it captures the old listener; it closes that
     * listener outside the lock, because closeWsListener takes the mutex itself and notifies
     * receivers after releasing it. It then re-enters the lock and installs a new listener only if
     * no other thread installed one in between; otherwise it returns null. Old metadata is cleared
     * so nothing from the previous session is reported early.
     */
    public WebSocketListener getWebSocketListener() {
        WsListener closeMe;
        synchronized (mutex) {
            if (closed)
                return null;
            LOG.info("%s: Accepting web socket", this);
            closeMe = wsListener;
        }
        this.closeWsListener(closeMe, "new websocket received", false);
        synchronized (mutex) {
            if (this.wsListener != null)
                return null;

            this.videoMeta = null;
            this.audioMeta = null;
            this.wsListener = new WsListener();
            return this.wsListener;
        }
    }

    /**
     * The session is closed only if the listener is still current, but receivers are told the
     * stream is gone even for a stale listener. startReportStreamGone runs under the lock and
     * completeReportStreamGone runs after it is released. A reconnect is queued on the executor
     * rather than run inline.
     */
    private void closeWsListener(WsListener listener, String reason, boolean initiateReconnectIfRequired) {
        if (listener == null)
            return;

        ArrayList<AvStreamReceiverWrapper> sendClosed;
        synchronized (mutex) {
            LOG.info("%s: closeWsListener: %s %s", this, reason, initiateReconnectIfRequired);
            stopHeartbeatTimer();
            if (this.wsListener == listener) {
                this.wsListener.closeSession();
                this.wsListener = null;
            }
            sendClosed = startReportStreamGone(reason);
        }
        completeReportStreamGone(sendClosed);

        if (initiateReconnectIfRequired) {
            executor.execute(this::connectIfRequired);
        }
    }

    /**
     * NAKED_NAL carries one NAL per packet, ANNEXB carries start-code-delimited NALs, and LENGTH
     * is already length-prefixed and is passed through.
     */
    enum H264Framing {
        NAKED_NAL, ANNEXB, LENGTH
    }

    private class WsListener implements WebSocketListener {

        /**
         * Value of byte 1 of a binary packet's 4-byte header that marks media.
         */
        private static final int PACKET_MEDIA = 0;

        private Session wsSession;
        /**
         * Keyed by the stream idx announced in JSON; filled while parsing and cleared on each text
         * message. Packets for unregistered indexes are dropped.
         */
        private HashMap<Integer, StreamDataHandler> streams = new HashMap<>();

        /**
         * The peer is sent "disconnect" before the session is closed; a send failure is ignored so
         * the close still happens.
         */
        public void closeSession() {
            LOG.info("WsListener.close");
            if (debugTiming != null) {
                debugTiming.close();
            }
            if (wsSession != null) {
                try {
                    wsSession.getRemote().sendString("disconnect");
                } catch (Throwable ignored) {
                }
                safeCloseWebSocketSession(executor, wsSession);
                wsSession = null;
            }
        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            StreamDataHandler mediaHdlr = null;
            synchronized (mutex) {
                if (this != wsListener) return;

                if (len < 4) {
                    LOG.warn("WsListener: short packet (%s)", len);
                    return;
                }

                int packetType = payload[offset + 1];
                switch (packetType) {
                    case PACKET_MEDIA:
                        int streamIdx = payload[offset + 2];
                        mediaHdlr = streams.get(streamIdx);
                        break;
                    default:
                        LOG.warn("WsListener: unrecognized packet type (%s)", packetType);
                }
            }
            if (mediaHdlr != null) {
                // The payload view shares the caller's array from offset+4 onward without copying.
                mediaHdlr.handleMediaPacket(ByteBuffer.wrap(payload, offset + 4, len - 4));
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            synchronized (mutex) {
                // Cleared even for a stale listener, so a later closeSession does not try to close
                // a session that is already closed.
                wsSession = null;
                if (this != wsListener) return;
                LOG.info("WsListener.onWebSocketClose");
            }
            closeWsListener(this, "web socket closed", true);
        }

        @Override
        public synchronized void onWebSocketConnect(Session session) {
            synchronized (mutex) {
                // A listener replaced between creation and connect closes the session it is
                // handed.
                if (this != wsListener) {
                    safeCloseWebSocketSession(executor, session);
                    return;
                }

                LOG.info("WsListener.onWebSocketConnect");
                this.wsSession = session;
                // Each new connection starts from the identity transform until an orientation
                // packet changes it.
                streamMeta = new AvStreamMetadata(false, SimpleTransformMatrix.IDENT);
            }
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            synchronized (mutex) {
                if (this != wsListener) return;
                LOG.error(cause, "WsListener.onWebSocketError");
            }
            closeWsListener(this, "web socket error", true);
        }

        @Override
        public void onWebSocketText(String message) {
            final ArrayList<AvStreamReceiverWrapper> sendClosed;
            synchronized (mutex) {
                if (this != wsListener) return;
                videoMeta = null;
                audioMeta = null;
                sendClosed = startReportStreamGone("meta updated");
                streams.clear();
            }
            AlbenexStreamPassiveAvStream.this.completeReportStreamGone(sendClosed);

            // attempt to parse message
            LOG.info("WsListener.onWebSocketText %s", message);
            String error = null;
            boolean retry = false;
            synchronized (mutex) {
                if (this != wsListener) return;
                AlbenexStreamRxMessageDto dto = null;
                try {
                    dto = GSON.fromJson(message, AlbenexStreamRxMessageDto.class);
                } catch (Throwable t) {
                    LOG.error(t, "WsListener: failed to parse message");
                    error = "failed to parse message";
                }

                if (error == null) {
                    try {
                        parseJsonMessage(dto);
                    } catch (Throwable t) {
                        LOG.error(t, "WsListener: failed to parse announce");
                        error = "error parsing metadata";
                    }
                }

                // An orientation handler alone is not enough; at least one audio or video stream
                // must have produced metadata.
                if (error == null && videoMeta == null && audioMeta == null) {
                    LOG.info("No recognized streams found in JSON message");
                    error = "no streams";
                }

                if (error == null) {
                    try {
                        // Heartbeats start only after the peer has been told to start sending.
                        wsSession.getRemote().sendString("start");
                        startHeartbeatTimer();
                    } catch (IOException e) {
                        LOG.error(e, "failed to send start message");
                        error = "failed to send start message";
                        retry = true;
                    }
                }
            }

            outputMeta();
            if (error != null) {
                closeWsListener(this, error, retry);
            }
        }

        private void parseJsonMessage(AlbenexStreamRxMessageDto dto) throws IOException {
            if (dto == null) {
                throw new IOException("no object in payload");
            }
            // Only version 0 is accepted; a missing version is rejected too.
            if (dto.ver == null || dto.ver != 0) {
                throw new IOException("unexpected ver " + dto.ver);
            }
            if (dto.streams == null || dto.streams.isEmpty()) {
                throw new IOException("no streams");
            }

            // sIndex is the list position, used only in error messages; routing uses s.idx.
            for (int sIndex = 0; sIndex < dto.streams.size(); ++sIndex) {
                parseStream(dto.streams.get(sIndex), sIndex);
            }
        }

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
            // Only the first recognised video stream and the first recognised audio stream are
            // used. Later streams of the same type get no handler, so their packets are dropped.
            // Each orientation stream registers its handler.
            switch (s.type) {
                case "video":
                    if (videoMeta == null)
                        parseVideoMetadata(s);
                    break;

                case "audio":
                    if (audioMeta == null)
                        parseAudioMetadata(s);
                    break;

                case "orientation":
                    parseStreamMetadata(s);
                    break;

                default:
                    LOG.info("Ignoring unknown stream type %s", s.type);
            }
        }

        /**
         * An unknown codec leaves audioMeta null, so no handler is registered. AAC must supply
         * exactly one hex header, which becomes its extradata.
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
            }
            if (audioMeta != null) {
                streams.put(s.idx, new SimpleAudioStreamHandler());
            }
        }

        private void parseVideoMetadata(AlbenexStreamRxMessageDto.Stream s) throws IOException {
            // The aspect ratio is set before the codec is handled because createH264Metadata and
            // createMpeg4Metadata read the dar field.
            if (s.dar != null) {
                setDar(VideoDar.from(s.dar.width, s.dar.height));
            } else {
                setDar(VideoDar.SQUARE_PIXELS);
            }

            StreamDataHandler hdlr = null;
            switch (s.codec) {
                case "H264":
                    hdlr = createH264Handler(s);
                    break;

                case "MPEG4":
                    hdlr = createMpeg4Handler(s);
                    break;

                default:
                    LOG.info("Ignoring unknown video codec %s", s.codec);
                    break;
            }
            if (hdlr != null) {
                streams.put(s.idx, hdlr);
            }
        }

        /**
         * Framing comes from getFraming, which defaults to "annexb_nals" for H264. videoMeta is
         * assigned before the framing is validated.
         */
        private StreamDataHandler createH264Handler(AlbenexStreamRxMessageDto.Stream s) throws IOException {
            videoMeta = createH264Metadata(s);
            H264Framing framing;
            if ("nal_unit".equals(s.getFraming())) {
                framing = H264Framing.NAKED_NAL;
            } else if ("annexb_nals".equals(s.getFraming())) {
                framing = H264Framing.ANNEXB;
            } else if ("length_coded_nals".equals(s.getFraming())) {
                framing = H264Framing.LENGTH;
            } else {
                throw new IOException("unsupported framing: " + s.getFraming());
            }
            return new StreamDataHandler() {
                @Override
                protected void handleFrame(long timestamp, ByteBuffer data) {
                    ByteBuf nalData;
                    boolean iframe;
                    // For Annex B and single NALs, the frame is an I-frame if any NAL's type, the
                    // low 5 bits of its first byte, is 5. For example, 0x65 & 0x1f = 5. The NALs
                    // are then re-packed length-prefixed, so every output has the same framing as
                    // LENGTH input.
                    if (framing != H264Framing.LENGTH) {
                        List<ByteBuffer> nals;
                        if (framing == H264Framing.ANNEXB) {
                            nals = H264Util.parseAnnexBNalUnits(data);
                        } else {
                            nals = new ArrayList<>(Collections.singletonList(data));
                        }
                        iframe = false;
                        for (ByteBuffer nal : nals) {
                            // Absolute get reads the first byte without moving the buffer
                            // position.
                            if ((nal.get(nal.position()) & 0x1f) == 5) {
                                iframe = true;
                                break;
                            }
                        }
                        nalData = H264Util.toLengthCodedBuffer(nals);
                    } else {
                        nalData = Unpooled.wrappedBuffer(data);
                        iframe = H264Util.isIframe(nalData);
                    }
                    RtspFrameMeta frameMeta = new RtspFrameMeta(iframe, timestamp, null);
                    if (debugTiming != null) {
                        debugTiming.addVideoPacket(frameMeta, nalData.readableBytes());
                    }
                    outputVideoFrame(new RtspFrameMeta(iframe, timestamp, null), nalData, false);
                }
            };
        }

        /**
         * MPEG-4 Part 2 payloads are passed through whole; only key-frame detection inspects them.
         */
        private StreamDataHandler createMpeg4Handler(AlbenexStreamRxMessageDto.Stream s) throws IOException {
            videoMeta = createMpeg4Metadata(s);
            return new StreamDataHandler() {
                @Override
                protected void handleFrame(long timestamp, ByteBuffer rawData) {
                    ByteBuf data = Unpooled.wrappedBuffer(rawData);
                    boolean iframe = RtspMpeg4Part2Codec.isIframe(data);
                    RtspFrameMeta frameMeta = new RtspFrameMeta(iframe, timestamp, null);
                    if (debugTiming != null) {
                        debugTiming.addVideoPacket(frameMeta, rawData.remaining());
                    }
                    outputVideoFrame(frameMeta, data, false);
                }
            };
        }


        /**
         * Each header is a hex-encoded NAL. An SPS and a PPS are required, the frame size is taken
         * from the SPS, and a pixel format is set only when the SPS yields one.
         */
        private RtspVideoStreamMetadata createH264Metadata(AlbenexStreamRxMessageDto.Stream s) throws IOException {
            ArrayList<ByteBuffer> nals = new ArrayList<>();
            if (s.headers == null) {
                throw new IOException("no headers found for H264 stream");
            }
            for (String header : s.headers) {
                nals.add(ByteBuffer.wrap(Hex.decode(header)));
            }

            H264ExtraData ed = H264ExtraData.fromNals(nals);
            if (ed == null) {
                throw new IOException("failed to parse H264 extra data");
            }
            if (!ed.hasSpsAndPps()) {
                throw new IOException("failed to find SPS and PPS nal in H264 extra data");
            }

            H264Sps sps = ed.decodeSps();
            if (sps == null) {
                throw new IOException("failed to decode SPS in H264 extra data");
            }
            PixelFormatAndRange pf = sps.computePixelFormat();
            VideoStreamMetadata vsm = new VideoStreamMetadata(Codec.H264, new Dimension(sps.frameWidth, sps.frameHeight), dar, 0, ed.toExtraData());
            if (pf != null) {
                vsm.setPixelFormat(pf.pixelFormat, pf.range);
            }
            return new RtspVideoStreamMetadata(vsm, s.getTimebase(), null);
        }

        /**
         * Exactly one hex header is required, and it is returned decoded as the codec's extradata.
         */
        private byte[] parseSimpleExtraData(AlbenexStreamRxMessageDto.Stream s, String codec) throws IOException {
            if (s.headers == null) {
                throw new IOException("no headers found for " + codec + " stream");
            }
            if (s.headers.size() != 1) {
                throw new IOException("expected 1 header for " + codec + " stream, got: " + s.headers.size());
            }
            return Hex.decode(s.headers.get(0));
        }

        /**
         * The frame size comes from the Video Object Layer header decoded from the single hex
         * header; the raw bytes are kept as extradata.
         */
        private RtspVideoStreamMetadata createMpeg4Metadata(AlbenexStreamRxMessageDto.Stream s) throws IOException {
            byte[] extradata = parseSimpleExtraData(s, "MPEG4");

            Mpeg4Part2ExtraData ed = new Mpeg4Part2ExtraData(extradata);
            Mpeg4Part2VolHeader vol = ed.volHeader;
            if (vol == null) {
                throw new IOException("failed to decode VideoObjectLayer in MPEG4 extra data");
            }
            return new RtspVideoStreamMetadata(new VideoStreamMetadata(Codec.MPEG4, new Dimension(vol.width, vol.height), dar, 0, extradata), s.getTimebase(), null);
        }

        private RtspAudioStreamMetadata createAudioMetadata(Codec codec, AlbenexStreamRxMessageDto.Stream s) throws IOException {
            return createAudioMetadata(codec, s, null);
        }

        /**
         * Channels and sample rate must be at least 1, and sample bits must be a positive multiple
         * of 8. getSampleBits supplies 8 for ULAW when none is sent.
         */
        private RtspAudioStreamMetadata createAudioMetadata(Codec codec, AlbenexStreamRxMessageDto.Stream s, byte[] extradata) throws IOException {
            if (s.channels < 1) {
                throw new IOException("Invalid audio channel count " + s.channels);
            }
            if (s.sample_rate < 1) {
                throw new IOException("Invalid audio sample rate " + s.sample_rate);
            }
            if (s.getSampleBits() <= 0 || s.getSampleBits() % 8 != 0) {
                throw new IOException("Invalid audio sample bits " + s.getSampleBits());
            }

            return new RtspAudioStreamMetadata(new AudioStreamMetadata(codec,
                    s.sample_rate, s.getSampleBits(), s.channels,
                    AudioStreamMetadata.getAudioChannelMode(s.channel_desc),
                    extradata
            ), s.getTimebase(), null);
        }

        /**
         * Each orientation packet's first byte is a SimpleTransformMatrix ordinal. A different
         * transform replaces streamMeta and reports the stream gone so receivers restart with the
         * new orientation. An unchanged transform only replaces the object.
         */
        private void parseStreamMetadata(AlbenexStreamRxMessageDto.Stream s) {
            streams.put(s.idx, new StreamDataHandler() {
                @Override
                protected void handleFrame(long timestamp, ByteBuffer data) {
                    SimpleTransformMatrix transform = SimpleTransformMatrix.fromOrdinal(data.get());
                    boolean restartStream = streamMeta.transform != transform;
                    streamMeta = new AvStreamMetadata(false, transform);
                    if (restartStream) {
                        reportStreamGone("rotated " + transform);
                    }
                }
            });
        }
    }

    /**
     * A graceful close is attempted first. Even when close throws, the finally block still runs,
     * so a forced disconnect is always scheduled on the executor 4 seconds later for any non-null
     * session.
     */
    public static void safeCloseWebSocketSession(ScheduledExecutorService executor, Session s) {
        if (s == null)
            return;
        try {
            s.close();
        } catch (Throwable e) {
            return;
        } finally {
            executor.schedule(() -> {
                try {
                    s.disconnect();
                } catch (Throwable e) {
                }
            }, 4, TimeUnit.SECONDS);
        }
    }

}
