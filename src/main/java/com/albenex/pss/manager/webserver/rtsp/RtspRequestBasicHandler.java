/*
 * Answers RTSP requests through FutureHttpResponse objects, which are filled at once or later from
 * callbacks. For each request path, a SourceEntry wraps one resolved data source. It keeps the
 * video and audio streams that source reported, and holds DESCRIBE replies until that report
 * arrives or the source closes. A Session, keyed by a random hex id, owns up to two Tracks,
 * indexed 0 for video and 1 for audio. Each Track sends RTP either interleaved on the RTSP
 * connection or over a pair of UDP sockets. SETUP fills the tracks, PLAY opens a data stream whose
 * frame callbacks packetize and send, and a task every 5 seconds sends sender reports and expires
 * idle sessions.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.InvalidRangeException;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataSource;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataSourceListener;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataStreamEndReason;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspDataStreamListener;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpMedia;
import com.albenex.pss.manager.webserver.rtsp.sdp.SessionDescription;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The RTSP methods of the server (RFC 2326) for all connections: OPTIONS, DESCRIBE, SETUP (RTP
 * over UDP or interleaved in the connection), PLAY, PAUSE, TEARDOWN and GET/SET_PARAMETER (kept
 * alive). Sources are made by the endpoint resolver and shared by the sessions of one path while
 * open. Sessions end on TEARDOWN, when their connection closes, or after a minute with no request.
 */
public class RtspRequestBasicHandler {
    private static final Log LOG = Log.makeLog();
    /**
     * Used both in the Session header's timeout parameter and in the housekeeping expiry, so the
     * interval advertised to clients matches the one the server enforces.
     */
    private static final int SESSION_TIMEOUT_SECONDS = 60;
    /**
     * How long a DESCRIBE waits for the source to report its streams before it is answered with
     * 503.
     */
    private static final int DESCRIBE_TIMEOUT_SECONDS = 20;
    /**
     * Track numbers index Session.tracks, appear as "trackID=N" in SDP control URLs, and pick the
     * default interleaved channels (0/1 for video, 2/3 for audio).
     */
    private static final int VIDEO_TRACK = 0;
    private static final int AUDIO_TRACK = 1;
    /**
     * Lists exactly the eight methods the switch in handle dispatches; it is sent back in the
     * Public header of OPTIONS.
     */
    private static final String PUBLIC_METHODS = "OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER, SET_PARAMETER";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final RtspGlobals globals;
    private final RtspEndpointResolver endpointResolver;
    /**
     * A plain HashMap, so every access is done under synchronized(sources); an entry leaves it
     * when its source reports closing or when close runs.
     */
    private final Map<String, SourceEntry> sources = new HashMap<>();
    /**
     * Concurrent because the housekeeping thread iterates it while request threads add sessions
     * and Session.close removes them.
     */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final ScheduledFuture<?> housekeeping;

    public RtspRequestBasicHandler(RtspGlobals globals, RtspEndpointResolver endpointResolver) {
        this.globals = globals;
        this.endpointResolver = endpointResolver;
        // Runs first after 5 seconds, then 5 seconds after each run ends, on the shared executor.
        this.housekeeping = globals.executor.scheduleWithFixedDelay(this::housekeeping, 5, 5, TimeUnit.SECONDS);
    }

    /** Answers one request, now or (for DESCRIBE and SETUP) once what it waits for is there. */
    public FutureHttpResponse handle(ChannelHandlerContext ctx, FullHttpRequest request) {
        // May be null; addCommonHeaders then leaves CSeq out of the reply.
        String cseq = request.headers().get(RtspHeaderNames.CSEQ);
        FutureHttpResponse future = new FutureHttpResponse();
        try {
            RtspIdentity identity = authenticate(request);
            if (identity == null) {
                FullHttpResponse r = response(RtspResponseStatuses.UNAUTHORIZED, cseq);
                r.headers().set(RtspHeaderNames.WWW_AUTHENTICATE, "Basic realm=\"RTSP\"");
                future.respond(r);
                return future;
            }
            String method = request.method().name();
            URI uri = URI.create(request.uri().trim());
            String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
            // Any request carrying a known Session id resets its idle timer, which is how
            // GET_PARAMETER keep-alives stop expiry. An unknown id gives null, and PLAY, PAUSE and
            // TEARDOWN then answer 454.
            Session session = findSession(request);
            if (session != null) {
                session.touch();
            }
            switch (method) {
                case "OPTIONS": {
                    FullHttpResponse r = response(RtspResponseStatuses.OK, cseq);
                    r.headers().set(RtspHeaderNames.PUBLIC, PUBLIC_METHODS);
                    future.respond(r);
                    break;
                }
                case "DESCRIBE":
                    // The full request URI is passed along to build Content-Base, while the source
                    // is looked up by the path without any trailing trackID.
                    describe(request.uri(), stripControl(path), identity, cseq, future);
                    break;
                case "SETUP":
                    // Gets the unstripped path, because setup reads the trackID from it.
                    setup(ctx, request, path, session, identity, cseq, future);
                    break;
                case "PLAY":
                    play(request, session, cseq, future);
                    break;
                case "PAUSE":
                    if (session == null) {
                        future.respond(response(RtspResponseStatuses.SESSION_NOT_FOUND, cseq));
                    } else {
                        session.stopPlaying();
                        future.respond(sessionResponse(RtspResponseStatuses.OK, cseq, session));
                    }
                    break;
                case "TEARDOWN":
                    if (session == null) {
                        future.respond(response(RtspResponseStatuses.SESSION_NOT_FOUND, cseq));
                    } else {
                        session.close("teardown");
                        future.respond(response(RtspResponseStatuses.OK, cseq));
                    }
                    break;
                case "GET_PARAMETER":
                case "SET_PARAMETER":
                    // Does nothing beyond the touch above, but repeats the Session header when the
                    // session is known.
                    future.respond(session == null ? response(RtspResponseStatuses.OK, cseq) : sessionResponse(RtspResponseStatuses.OK, cseq, session));
                    break;
                default:
                    future.respond(response(RtspResponseStatuses.NOT_IMPLEMENTED, cseq));
            }
        } catch (IllegalArgumentException e) {
            LOG.info("Bad RTSP request %s %s: %s", request.method(), request.uri(), e.getMessage());
            future.respond(response(RtspResponseStatuses.BAD_REQUEST, cseq));
        } catch (Throwable t) {
            LOG.error(t, "RTSP request %s %s failed", request.method(), request.uri());
            future.respond(response(RtspResponseStatuses.INTERNAL_SERVER_ERROR, cseq));
        }
        return future;
    }

    /** The client's identity, anonymous when no authentication is asked for; null when it fails. */
    private RtspIdentity authenticate(FullHttpRequest request) {
        if (!globals.isAuthRequired()) {
            return RtspIdentity.ANONYMOUS;
        }
        String auth = request.headers().get(RtspHeaderNames.AUTHORIZATION);
        // The scheme is matched case-insensitively, so "basic ..." is accepted as well.
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            // Malformed Base64 counts as failed authentication (401), not as a bad request.
            decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Splits at the first colon, so passwords may contain colons: "bob:a:b" gives user "bob"
        // and password "a:b".
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String user = decoded.substring(0, colon);
        if (!globals.checkCredentials(user, decoded.substring(colon + 1))) {
            LOG.info("RTSP authentication failed for %s", user);
            return null;
        }
        return new RtspIdentity(user);
    }

    private static String stripControl(String path) {
        // Only a trailing "/trackID=N" is removed: "/cam1/trackID=1" becomes "/cam1".
        return path.replaceAll("/trackID=\\d+$", "");
    }

    private Session findSession(FullHttpRequest request) {
        String header = request.headers().get(RtspHeaderNames.SESSION);
        if (header == null) {
            return null;
        }
        // Clients may append parameters such as ";timeout=60"; only the id before the first ';' is
        // looked up.
        int semi = header.indexOf(';');
        return sessions.get((semi < 0 ? header : header.substring(0, semi)).trim());
    }

    private void describe(String url, String path, RtspIdentity identity, String cseq, FutureHttpResponse future) {
        SourceEntry entry = getSource(path, identity);
        if (entry == null) {
            future.respond(response(RtspResponseStatuses.NOT_FOUND, cseq));
            return;
        }
        // The timeout and the ready callback both go through the entry's waiter map under its
        // lock. Whichever removes the waiter first answers, so the reply is sent only once. When
        // the entry is already ready, the callback runs at once, and the timeout later finds no
        // waiter.
        ScheduledFuture<?> timeout = globals.executor.schedule(() -> {
            if (entry.removeWaiter(future)) {
                LOG.info("RTSP %s: no stream details in time", path);
                future.respond(response(RtspResponseStatuses.SERVICE_UNAVAILABLE, cseq));
            }
        }, DESCRIBE_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        entry.whenReady(future, () -> {
            // Does not interrupt the timeout task if it is already running; removeWaiter keeps it
            // from answering.
            timeout.cancel(false);
            SessionDescription sd = entry.describe();
            // Null when the source closed or reported no stream with a supported codec.
            if (sd == null) {
                future.respond(response(RtspResponseStatuses.SERVICE_UNAVAILABLE, cseq));
                return;
            }
            byte[] body = sd.toString().getBytes(StandardCharsets.UTF_8);
            FullHttpResponse r = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, RtspResponseStatuses.OK, Unpooled.wrappedBuffer(body));
            addCommonHeaders(r, cseq);
            r.headers().set(RtspHeaderNames.CONTENT_TYPE, "application/sdp");
            String base = url.endsWith("/") ? url : url + "/";
            r.headers().set(RtspHeaderNames.CONTENT_BASE, base);
            future.respond(r);
        });
    }

    private SourceEntry getSource(String path, RtspIdentity identity) {
        // resolve runs while holding the lock, so concurrent first requests for one path share a
        // single source. A closed entry is replaced by a freshly resolved one.
        synchronized (sources) {
            SourceEntry entry = sources.get(path);
            if (entry != null && !entry.isClosed()) {
                return entry;
            }
            RtspDataSource source = endpointResolver.resolve(path, identity, globals);
            if (source == null) {
                return null;
            }
            entry = new SourceEntry(path, source);
            sources.put(path, entry);
            // The listener is attached only after the entry is in the map, still under the lock.
            source.setListener(entry);
            return entry;
        }
    }

    private void setup(ChannelHandlerContext ctx, FullHttpRequest request, String path, Session session, RtspIdentity identity,
                       String cseq, FutureHttpResponse future) {
        // Track stays -1 when the path has no trailing trackID, meaning an aggregate URL.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/trackID=(\\d+)$").matcher(path);
        int track = m.find() ? Integer.parseInt(m.group(1)) : -1;
        // A SETUP within an existing session keeps that session's source and does not look up the
        // path again.
        SourceEntry entry = session != null ? session.entry : getSource(stripControl(path), identity);
        if (entry == null) {
            future.respond(response(RtspResponseStatuses.NOT_FOUND, cseq));
            return;
        }
        if (track < 0) {
            // An aggregate URL: the only stream there is
            track = entry.video != null ? VIDEO_TRACK : AUDIO_TRACK;
        }
        // Gives 404 both for unknown track numbers and for streams the source has not reported yet
        // or whose codec is unsupported, since mediaFor is null then.
        if (track > AUDIO_TRACK || entry.mediaFor(track) == null) {
            future.respond(response(RtspResponseStatuses.NOT_FOUND, cseq));
            return;
        }
        RtspTransportScheme transport = RtspTransportScheme.parse(request.headers().get(RtspHeaderNames.TRANSPORT));
        // Only unicast is served; UDP additionally needs the client's RTP port from client_port.
        if (transport == null || transport.isMulticast() || (!transport.isTcp() && transport.getClientRtpPort() == null)) {
            future.respond(response(RtspResponseStatuses.UNSUPPORTED_TRANSPORT, cseq));
            return;
        }
        // The session is created only after the transport was accepted, so a rejected SETUP leaves
        // no session behind.
        if (session == null) {
            session = new Session(newSessionId(), entry, ctx.channel(), identity);
            sessions.put(session.id, session);
        }
        Session s = session;
        // Each SETUP builds a new packetizer; setTrack closes any track it replaces at the same
        // index.
        Track t = new Track(entry.packetizerFor(track));
        if (transport.isTcp()) {
            // Client-chosen channels win; otherwise track 0 uses 0/1 and track 1 uses 2/3, with
            // RTCP on the channel after RTP.
            int rtpChannel = transport.getInterleavedRtp() != null ? transport.getInterleavedRtp() : 2 * track;
            int rtcpChannel = transport.getInterleavedRtcp() != null ? transport.getInterleavedRtcp() : rtpChannel + 1;
            t.interleaved(ctx.channel(), rtpChannel, rtcpChannel);
            s.setTrack(track, t);
            // The reply repeats the channels and gives the packetizer's SSRC.
            RtspTransportScheme reply = new RtspTransportScheme().interleaved(rtpChannel, rtcpChannel).ssrc(t.packetizer.getSsrc());
            FullHttpResponse r = sessionResponse(RtspResponseStatuses.OK, cseq, s);
            r.headers().set(RtspHeaderNames.TRANSPORT, reply.toString());
            future.respond(r);
            return;
        }
        RtpSocket rtp = null;
        RtpSocket rtcp;
        try {
            // If the second socket cannot be made, the first one is closed; rtp is still null when
            // the first one failed.
            rtp = globals.getRtpSocketFactory().createServerSocket();
            rtcp = globals.getRtpSocketFactory().createServerSocket();
        } catch (Exception e) {
            LOG.error(e, "No RTP socket for RTSP session");
            if (rtp != null) {
                rtp.close();
            }
            future.respond(response(RtspResponseStatuses.INTERNAL_SERVER_ERROR, cseq));
            return;
        }
        // RTP goes to the address the RTSP connection comes from, at the ports the client named in
        // its Transport header.
        InetSocketAddress client = (InetSocketAddress) ctx.channel().remoteAddress();
        rtp.connect(client.getAddress(), transport.getClientRtpPort());
        rtcp.connect(client.getAddress(), transport.getClientRtcpPort());
        t.udp(rtp, rtcp);
        s.setTrack(track, t);
        // The reply waits for both local ports, nested so the RTCP port is asked for only once the
        // RTP port is known. A negative port means the socket has none, and the client gets 500.
        rtp.getPortAsync(rtpPort -> rtcp.getPortAsync(rtcpPort -> {
            if (rtpPort < 0 || rtcpPort < 0) {
                future.respond(response(RtspResponseStatuses.INTERNAL_SERVER_ERROR, cseq));
                return;
            }
            RtspTransportScheme reply = new RtspTransportScheme().clientRtpPort(transport.getClientRtpPort())
                .clientRtcpPort(transport.getClientRtcpPort()).serverPorts(rtpPort, rtcpPort).ssrc(t.packetizer.getSsrc());
            FullHttpResponse r = sessionResponse(RtspResponseStatuses.OK, cseq, s);
            r.headers().set(RtspHeaderNames.TRANSPORT, reply.toString());
            future.respond(r);
        }));
    }

    private void play(FullHttpRequest request, Session session, String cseq, FutureHttpResponse future) {
        if (session == null) {
            future.respond(response(RtspResponseStatuses.SESSION_NOT_FOUND, cseq));
            return;
        }
        RtspRange range;
        try {
            // A missing header, or one not in npt form, gives null; bad numbers give 457.
            range = RtspRange.parse(request.headers().get(RtspHeaderNames.RANGE));
        } catch (NumberFormatException e) {
            future.respond(response(RtspResponseStatuses.INVALID_RANGE, cseq));
            return;
        }
        String error;
        try {
            // Returns null when playback started or was already running, in which case a new Range
            // is not applied. InvalidRangeException from the source also gives 457.
            error = session.startPlaying(range);
        } catch (InvalidRangeException e) {
            future.respond(response(RtspResponseStatuses.INVALID_RANGE, cseq));
            return;
        }
        if (error != null) {
            LOG.info("RTSP session %s cannot play: %s", session.id, error);
            future.respond(response(RtspResponseStatuses.SERVICE_UNAVAILABLE, cseq));
            return;
        }
        FullHttpResponse r = sessionResponse(RtspResponseStatuses.OK, cseq, session);
        // Live sources and requests without a range get "npt=now-"; otherwise the range is
        // repeated with three decimals, e.g. "npt=10-20" becomes "npt=10.000-20.000".
        r.headers().set(RtspHeaderNames.RANGE, session.entry.source.isLive() || range == null ? "npt=now-" : range.toString());
        // The track URLs are built from the PLAY request URI, the aggregate one, plus the same
        // "trackID=N" names the SDP gave.
        String base = request.uri().trim();
        base = base.endsWith("/") ? base : base + "/";
        List<String> info = new ArrayList<>();
        for (int i = 0; i < session.tracks.length; i++) {
            Track t = session.tracks[i];
            if (t != null) {
                // rtptime is an unsigned 32-bit value, so it is printed unsigned to keep values at
                // or above 2^31 from showing as negative.
                info.add("url=" + base + "trackID=" + i + ";seq=" + t.packetizer.getNextSeq() + ";rtptime=" + Integer.toUnsignedString(t.packetizer.getLastRtpTime()));
            }
        }
        r.headers().set(RtspHeaderNames.RTP_INFO, String.join(",", info));
        future.respond(r);
    }

    private static String newSessionId() {
        // Masking the sign bit keeps the value non-negative, so the id is plain hex of up to 16
        // digits without a leading sign form.
        return Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
    }

    private static FullHttpResponse response(HttpResponseStatus status, String cseq) {
        FullHttpResponse r = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, status);
        addCommonHeaders(r, cseq);
        return r;
    }

    private static FullHttpResponse sessionResponse(HttpResponseStatus status, String cseq, Session session) {
        FullHttpResponse r = response(status, cseq);
        r.headers().set(RtspHeaderNames.SESSION, session.id + ";timeout=" + SESSION_TIMEOUT_SECONDS);
        return r;
    }

    private static void addCommonHeaders(FullHttpResponse r, String cseq) {
        if (cseq != null) {
            r.headers().set(RtspHeaderNames.CSEQ, cseq);
        }
        r.headers().set(RtspHeaderNames.SERVER, "RTSP server");
    }

    /** Ends the sessions whose RTP goes through the closed connection. */
    public void connectionClosed(Channel channel) {
        // Only sessions with an interleaved track end here; UDP-only sessions outlive the
        // connection and end by TEARDOWN or timeout.
        for (Session s : sessions.values()) {
            if (s.channel == channel && s.usesConnection()) {
                s.close("connection closed");
            }
        }
    }

    private void housekeeping() {
        long now = System.currentTimeMillis();
        for (Session s : sessions.values()) {
            // A session with an interleaved track on a live connection never expires here. Any
            // other session ends 60 s after its last request: one last touched 61 s ago closes,
            // while one touched 59 s ago gets sender reports.
            boolean alive = s.usesConnection() && s.channel.isActive();
            if (!alive && now - s.lastActive > SESSION_TIMEOUT_SECONDS * 1000L) {
                s.close("timed out");
            } else {
                // sendReports does nothing unless the session is playing.
                s.sendReports(now);
            }
        }
    }

    /** Ends every session and closes every source. */
    public void close() {
        // Cancelled first so housekeeping does not work on sessions while they are being closed.
        housekeeping.cancel(false);
        for (Session s : sessions.values()) {
            s.close("server shutdown");
        }
        List<SourceEntry> all;
        // Entries are copied and the map cleared under the lock; the sources are closed after it
        // is released.
        synchronized (sources) {
            all = new ArrayList<>(sources.values());
            sources.clear();
        }
        for (SourceEntry e : all) {
            e.source.close();
        }
    }

    /** One open source and what it has told of its streams. */
    private class SourceEntry implements RtspDataSourceListener {
        final String path;
        final RtspDataSource source;
        /**
         * Keyed by the DESCRIBE future, so that request's timeout can remove its own waiter.
         */
        private final Map<FutureHttpResponse, Runnable> waiters = new HashMap<>();
        /**
         * Null until streamMeta arrives, and stays null when the codec cannot be packetized.
         */
        volatile RtspVideoStreamMetadata video;
        volatile RtspAudioStreamMetadata audio;
        /**
         * Guarded by this entry's lock, together with waiters.
         */
        private boolean ready;
        /**
         * Volatile because getSource and describe read it without this entry's lock.
         */
        private volatile boolean closed;

        SourceEntry(String path, RtspDataSource source) {
            this.path = path;
            this.source = source;
        }

        boolean isClosed() {
            return closed;
        }

        void whenReady(FutureHttpResponse key, Runnable r) {
            synchronized (this) {
                // The check and the put happen under one lock with streamMeta and sourceClosed, so
                // a waiter cannot be added after the waiters were already run. If it is ready or
                // closed, the callback runs at once on the caller's thread.
                if (!ready && !closed) {
                    waiters.put(key, r);
                    return;
                }
            }
            r.run();
        }

        synchronized boolean removeWaiter(FutureHttpResponse key) {
            return waiters.remove(key) != null;
        }

        private void runWaiters() {
            List<Runnable> list;
            synchronized (this) {
                // Copied and cleared under the lock, then run outside it; each waiter runs at most
                // once.
                list = new ArrayList<>(waiters.values());
                waiters.clear();
            }
            list.forEach(Runnable::run);
        }

        @Override
        public void streamMeta(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
            // Unsupported codecs are dropped here, so describe, mediaFor and setup treat them as
            // missing streams. Both fields are written before ready is set, so waiters see them.
            video = videoMeta != null && RtpPacketizer.supports(videoMeta.codec) ? videoMeta : null;
            audio = audioMeta != null && RtpPacketizer.supports(audioMeta.codec) ? audioMeta : null;
            synchronized (this) {
                ready = true;
            }
            runWaiters();
        }

        @Override
        public void sourceClosed(String reason) {
            LOG.info("RTSP source %s closed: %s", path, reason);
            // Set before the waiters run, so their describe returns null and they answer 503.
            closed = true;
            synchronized (sources) {
                // Removes the mapping only if it still points to this entry, not to a newer entry
                // for the same path.
                sources.remove(path, this);
            }
            runWaiters();
        }

        SdpMedia mediaFor(int track) {
            if (track == VIDEO_TRACK && video != null) {
                // 96 and 97 are handed to payloadTypeFor as fallback payload types. The control
                // value "trackID=N" is what the setup regex reads back.
                return SdpMedia.forVideo(video, RtpPacketizer.payloadTypeFor(video.codec, 96), "trackID=" + VIDEO_TRACK);
            }
            if (track == AUDIO_TRACK && audio != null) {
                return SdpMedia.forAudio(audio, RtpPacketizer.payloadTypeFor(audio.codec, 97), "trackID=" + AUDIO_TRACK);
            }
            return null;
        }

        RtpPacketizer packetizerFor(int track) {
            // Expects a track that mediaFor accepted; any number other than VIDEO_TRACK is treated
            // as audio.
            return track == VIDEO_TRACK ? new RtpPacketizer(video.codec, RtpPacketizer.payloadTypeFor(video.codec, 96), video.codecData)
                : new RtpPacketizer(audio.codec, RtpPacketizer.payloadTypeFor(audio.codec, 97), audio.codecData);
        }

        /** The description, or null when the source closed or has nothing that can be sent. */
        SessionDescription describe() {
            if (closed) {
                return null;
            }
            SessionDescription sd = new SessionDescription(path);
            // Video is added before audio, so the SDP media order follows the track numbers.
            for (int track = VIDEO_TRACK; track <= AUDIO_TRACK; track++) {
                SdpMedia m = mediaFor(track);
                if (m != null) {
                    sd.addMedia(m);
                }
            }
            return sd.getMedia().isEmpty() ? null : sd;
        }
    }

    /** How one stream of a session reaches the client. */
    private static class Track {
        final RtpPacketizer packetizer;
        /**
         * A non-null channel means interleaved delivery; otherwise the UDP sockets are used.
         */
        Channel channel;
        int rtpChannel;
        int rtcpChannel;
        RtpSocket rtp;
        RtpSocket rtcp;
        /**
         * Starts true so the first video packet sent belongs to a key frame.
         */
        volatile boolean waitForKeyFrame = true;
        /**
         * Zero until a frame has been sent; sendReports skips the track until then.
         */
        volatile long lastFrameWallMillis;

        Track(RtpPacketizer packetizer) {
            this.packetizer = packetizer;
        }

        void interleaved(Channel channel, int rtpChannel, int rtcpChannel) {
            this.channel = channel;
            this.rtpChannel = rtpChannel;
            this.rtcpChannel = rtcpChannel;
        }

        void udp(RtpSocket rtp, RtpSocket rtcp) {
            this.rtp = rtp;
            this.rtcp = rtcp;
        }

        /** False when the connection cannot take more now (the packets are then dropped). */
        boolean send(List<ByteBuf> packets, boolean control) {
            if (channel != null) {
                // The whole batch is dropped and released when the connection is closed or its
                // buffer is full; callers must not touch the buffers afterwards.
                if (!channel.isActive() || !channel.isWritable()) {
                    packets.forEach(ByteBuf::release);
                    return false;
                }
                // Written below the RTSP encoder, straight to the connection
                io.netty.channel.ChannelHandlerContext first = channel.pipeline().firstContext();
                for (ByteBuf p : packets) {
                    // RTSP interleaved framing: '$', the channel byte, a 16-bit length, then the
                    // packet. A 1200-byte RTP packet on channel 0 gets the prefix 24 00 04 B0.
                    ByteBuf framed = Unpooled.buffer(4);
                    framed.writeByte('$');
                    framed.writeByte(control ? rtcpChannel : rtpChannel);
                    framed.writeShort(p.readableBytes());
                    // The composite buffer adds the header without copying the packet.
                    first.write(Unpooled.wrappedBuffer(framed, p));
                }
                // Flushed once per batch rather than once per packet.
                first.flush();
                return true;
            }
            // The UDP path reports success for every batch, so dropping and resync only apply to
            // interleaved tracks.
            RtpSocket socket = control ? rtcp : rtp;
            for (ByteBuf p : packets) {
                socket.send(p);
            }
            return true;
        }

        void close() {
            if (rtp != null) {
                rtp.close();
            }
            if (rtcp != null) {
                rtcp.close();
            }
        }
    }

    /** One client's session: its tracks and, while playing, its data stream. */
    private class Session implements RtspDataStreamListener {
        final String id;
        final SourceEntry entry;
        final Channel channel;
        final RtspIdentity identity;
        /**
         * Indexed by track number; guarded by this session's lock.
         */
        final Track[] tracks = new Track[2];
        volatile long lastActive = System.currentTimeMillis();
        /**
         * Guarded by this session's lock; null while not playing.
         */
        private RtspDataStream stream;
        private final AtomicInteger droppedFrames = new AtomicInteger();

        Session(String id, SourceEntry entry, Channel channel, RtspIdentity identity) {
            this.id = id;
            this.entry = entry;
            this.channel = channel;
            this.identity = identity;
        }

        void touch() {
            lastActive = System.currentTimeMillis();
        }

        synchronized void setTrack(int track, Track t) {
            // The old track's UDP sockets are closed when a repeated SETUP replaces it.
            if (tracks[track] != null) {
                tracks[track].close();
            }
            tracks[track] = t;
        }

        synchronized boolean usesConnection() {
            for (Track t : tracks) {
                if (t != null && t.channel != null) {
                    return true;
                }
            }
            return false;
        }

        /** Starts the data stream (if not already); the reason it cannot, or null. */
        synchronized String startPlaying(RtspRange range) throws InvalidRangeException {
            if (stream != null) {
                return null;
            }
            if (tracks[VIDEO_TRACK] == null && tracks[AUDIO_TRACK] == null) {
                return "nothing set up";
            }
            // The source is told which of audio and video are set up; null from it means the
            // source closed.
            RtspDataStream s = entry.source.play(range, identity, tracks[AUDIO_TRACK] != null, tracks[VIDEO_TRACK] != null);
            if (s == null) {
                return "source closed";
            }
            for (Track t : tracks) {
                if (t != null) {
                    // Each new playback starts video at a key frame.
                    t.waitForKeyFrame = true;
                }
            }
            // The stream is stored before the listener is attached, so the resync path in frame
            // already sees it.
            stream = s;
            s.setListener(this);
            return null;
        }

        void stopPlaying() {
            RtspDataStream s;
            synchronized (this) {
                // Taken and cleared under the lock, then closed outside it.
                s = stream;
                stream = null;
            }
            if (s != null) {
                s.close();
            }
        }

        void close(String reason) {
            // Removing from the map guards against running twice: when TEARDOWN, housekeeping and
            // playbackEnded race, only the call that removes the id goes on.
            if (sessions.remove(id) == null) {
                return;
            }
            LOG.info("RTSP session %s of %s ends: %s", id, identity, reason);
            stopPlaying();
            synchronized (this) {
                for (Track t : tracks) {
                    if (t != null) {
                        t.close();
                    }
                }
            }
        }

        void sendReports(long now) {
            Track[] ts;
            synchronized (this) {
                if (stream == null) {
                    return;
                }
                // The track array is copied under the lock, and reports are sent outside it.
                ts = tracks.clone();
            }
            for (Track t : ts) {
                if (t != null && t.lastFrameWallMillis != 0) {
                    // The sender report carries the wall time of the last frame sent and goes out
                    // on the RTCP channel or socket.
                    t.send(List.of(t.packetizer.senderReport(t.lastFrameWallMillis)), true);
                }
            }
        }

        @Override
        public void playbackStarted(Double startNpt) {
        }

        @Override
        public void subSourceStarted(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, java.util.Date startTime) {
            // Only the video track reacts to a new sub-source: its packetizer gets the new codec
            // data and waits for the next key frame; audio metadata is ignored.
            Track v = tracks[VIDEO_TRACK];
            if (v != null && videoMeta != null) {
                v.packetizer.updateCodecData(videoMeta.codecData);
                v.waitForKeyFrame = true;
            }
        }

        @Override
        public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            frame(tracks[VIDEO_TRACK], frameMeta, frame, true);
        }

        @Override
        public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame) {
            frame(tracks[AUDIO_TRACK], frameMeta, frame, false);
        }

        private void frame(Track t, RtspFrameMeta frameMeta, ByteBuf frame, boolean video) {
            try {
                // Audio frames are never held back; video frames are skipped until a key frame
                // after playback start, a sub-source change or a dropped batch.
                if (t == null || (video && t.waitForKeyFrame && !frameMeta.iframe)) {
                    return;
                }
                t.waitForKeyFrame = false;
                if (t.send(t.packetizer.packetize(frame, frameMeta.timestamp, frameMeta.iframe), false)) {
                    t.lastFrameWallMillis = System.currentTimeMillis();
                } else if (video) {
                    // The client fell behind: start again from a key frame once it has caught up
                    t.waitForKeyFrame = true;
                    // Counts only video batches dropped because the connection was full.
                    droppedFrames.incrementAndGet();
                    RtspDataStream s = stream;
                    if (s != null) {
                        s.requestSync();
                    }
                }
            } finally {
                // frameMeta is released on every path, including the early return.
                frameMeta.release();
            }
        }

        @Override
        public void playbackEnded(RtspDataStreamEndReason reason, String message, int lastVideoTimestamp, int lastAudioTimestamp) {
            synchronized (this) {
                // Cleared so a later PLAY starts a new stream.
                stream = null;
            }
            // Any end other than ERROR leaves the session open for another PLAY; ERROR closes it
            // with the message as the reason.
            if (reason == RtspDataStreamEndReason.ERROR) {
                close(message);
            }
        }
    }
}
