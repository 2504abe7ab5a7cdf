/*
 * Drives one RTSP control connection from the client side. start opens a Netty TCP channel whose
 * pipeline encodes requests, splits interleaved packets off to the current receiver, aggregates
 * responses and hands them to received. Each public request goes through send, which waits on the
 * connect future, and then through write, which numbers it with a CSeq and parks it in pending
 * until its response, a failed write or failPending removes it and calls its handler. A 401 with a
 * Digest or Basic challenge is stored and the request is resent once with credentials; a SETUP
 * that returns a session starts a periodic OPTIONS keep-alive, and stop or a lost connection
 * cancels it and fails what is still pending.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.ivr.input.LocalVideoInputAuth;
import com.albenex.pss.manager.webserver.rtsp.transport.RtspTransportScheme;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.rtsp.RtspEncoder;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A client for one RTSP source (RFC 2326) over a TCP connection: DESCRIBE, SETUP with RTP over
 * UDP or interleaved in the connection, PLAY and TEARDOWN, each answered through its callback on
 * the connection's event loop. Packets interleaved in the connection go to the receiver set with
 * setInterleavedReceiver. Requests made before the connection is up are sent once it is. A source
 * asking for Basic or Digest authentication gets the credentials set with setAuth; while a session
 * is set up it is kept alive with OPTIONS requests.
 */
public class RtspClient {
    private static final Log LOG = Log.makeLog();

    /**
     * Largest response, body included, that the aggregator will assemble: 1024 * 1024 = 1,048,576
     * bytes.
     */
    private static final int MAX_RESPONSE_SIZE = 1024 * 1024;
    /**
     * Used when SETUP's Session header carries no parsable timeout, which gives an OPTIONS every
     * 30 seconds.
     */
    private static final int DEFAULT_SESSION_TIMEOUT_SECS = 60;
    /**
     * Picks quoted key="value" pairs out of a challenge, e.g. realm and nonce from Digest
     * realm="cam", nonce="abc"; an unquoted pair such as algorithm=MD5 is not matched and so is
     * not stored.
     */
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    public interface DescribeCallback {
        void described(String sdp, AvStreamError error);
    }

    public interface SetupCallback {
        /**
         * On failure the session id is null and the transport is the one that was asked for, with
         * no server ports.
         */
        void setUp(String sessionId, RtspTransportScheme transport, AvStreamError error);
    }

    public interface PlayCallback {
        void playing(String rtpInfo, String error);
    }

    /**
     * The completion of one request: a null response and an error when connecting or writing
     * fails, the response and an error for a non-2xx status, the response and a null error for a
     * 2xx one.
     */
    private interface ResponseHandler {
        void response(FullHttpResponse response, AvStreamError error);
    }

    private final EventLoopGroup group;
    private final InetSocketAddress address;
    private final String describePath;
    private final String basePath;
    private final Runnable closedListener;

    /**
     * Requests written and waiting for their answer, keyed by CSeq and guarded by this; an entry
     * leaves through received, a failed write or failPending.
     */
    private final Map<Integer, PendingRequest> pending = new HashMap<>();
    private LocalVideoInputAuth auth;
    /**
     * Volatile because the decoder reads it on the event loop for every interleaved packet without
     * taking the lock.
     */
    private volatile BiConsumer<Integer, ByteBuf> interleavedReceiver;
    /**
     * Parameters of the last Digest challenge, with lower-cased keys; once set, every later
     * request carries a Digest Authorization header from the start.
     */
    private Map<String, String> digestChallenge;
    /**
     * Set by a Basic challenge and used only while no Digest challenge is stored.
     */
    private boolean basicAuth;
    /**
     * Incremented under the lock in write, so each request written on the connection, a resend
     * included, gets its own number.
     */
    private int nextCSeq = 1;
    /**
     * Null before start and after stop; send uses it both to tell whether the client is started
     * and to wait for the connection.
     */
    private ChannelFuture connectFuture;
    /**
     * The periodic OPTIONS task; at most one exists, since startKeepAlive returns while it is set.
     */
    private ScheduledFuture<?> keepAlive;
    /**
     * Tells a close asked for by stop from one caused by the source or the network; only the
     * latter runs closedListener.
     */
    private boolean stopped;

    private class PendingRequest {
        final HttpMethod method;
        final String uri;
        final Map<String, String> headers;
        final ResponseHandler handler;
        /**
         * Set when the request is resent with credentials, so a second 401 reaches the handler as
         * an error instead of starting another resend.
         */
        boolean authTried;

        PendingRequest(HttpMethod method, String uri, Map<String, String> headers, ResponseHandler handler) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.handler = handler;
        }
    }

    /**
     * @param describePath   path of the presentation, asked for with DESCRIBE
     * @param basePath       path that the control paths given to setup are appended to
     * @param closedListener run when the connection to the source closes, or null
     */
    public RtspClient(EventLoopGroup group, InetSocketAddress address, String describePath, String basePath, Runnable closedListener) {
        this.group = group;
        this.address = address;
        this.describePath = describePath;
        this.basePath = basePath;
        this.closedListener = closedListener;
    }

    public synchronized void setAuth(LocalVideoInputAuth auth) {
        this.auth = auth;
    }

    /**
     * Takes the packets the source interleaves in the connection, with their channel; the
     * receiver does not keep the buffer.
     */
    public void setInterleavedReceiver(BiConsumer<Integer, ByteBuf> interleavedReceiver) {
        this.interleavedReceiver = interleavedReceiver;
    }

    /**
     * Starts connecting to the source.
     */
    public synchronized void start() {
        // A second start while a connection exists or is being made does nothing; after stop has
        // cleared the future, start opens a new connection.
        if (connectFuture != null) {
            return;
        }
        // Cleared so that a later close of this new connection reaches closedListener.
        stopped = false;
        Bootstrap b = new Bootstrap();
        b.group(group);
        b.channel(NioSocketChannel.class);
        b.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            public void initChannel(SocketChannel ch) {
                // Inbound bytes pass the decoder, which takes interleaved packets out first, then
                // the aggregator, which makes one FullHttpResponse per message, then the receiver;
                // outbound requests pass only the encoder.
                ch.pipeline()
                    .addLast("encoder", new RtspEncoder())
                    .addLast("decoder", new RtspDecoderWithInterleave((channel, packet) -> {
                        // Read once into a local so a receiver replaced from another thread
                        // between the check and the call cannot be seen as null.
                        BiConsumer<Integer, ByteBuf> r = interleavedReceiver;
                        if (r != null) {
                            r.accept(channel, packet);
                        }
                    }))
                    .addLast("aggregator", new HttpObjectAggregator(MAX_RESPONSE_SIZE))
                    .addLast("handler", new ResponseReceiver());
            }
        });
        // Returns at once; requests sent before the connection is up add listeners to this future
        // and are written when it completes.
        connectFuture = b.connect(address);
        connectFuture.addListener(f -> {
            if (!f.isSuccess()) {
                LOG.info("RTSP connect to %s failed: %s", address, f.cause());
                // Requests waiting on this future get their own error from send's listener; this
                // call fails what is in pending and, unless stop came first, runs closedListener.
                connectionGone("connection to " + address + " failed");
            }
        });
    }

    /**
     * Closes the connection; requests still waiting are answered with an error.
     */
    public void stop() {
        Channel ch;
        synchronized (this) {
            // Set before the channel is closed, so the channelInactive that the close fires does
            // not run closedListener.
            stopped = true;
            cancelKeepAlive();
            ch = connectFuture == null ? null : connectFuture.channel();
            connectFuture = null;
        }
        if (ch != null) {
            // Closed outside the lock; the close fires channelInactive and so connectionGone,
            // which with stopped set only fails what is pending.
            ch.close();
        }
        // failPending clears the map as it goes, so a request is failed once even though
        // connectionGone calls it as well.
        failPending("RTSP client stopped");
    }

    public void describe(DescribeCallback cb) {
        Map<String, String> headers = new HashMap<>();
        headers.put(RtspHeaderNames.ACCEPT.toString(), "application/sdp");
        // On a non-2xx status only the error goes to the callback; the SDP body of a 2xx answer is
        // decoded as UTF-8.
        send(RtspMethods.DESCRIBE, url(describePath), headers, (response, error) -> {
            if (error != null) {
                cb.described(null, error);
            } else {
                cb.described(response.content().toString(StandardCharsets.UTF_8), null);
            }
        });
    }

    /**
     * Sets up one stream; controlPath is appended to the base path, or taken as it is when it
     * is an absolute URL. sessionId is null for the first stream, and the id the server gave for
     * the later ones.
     */
    public void setup(String controlPath, RtspTransportScheme transport, String sessionId, SetupCallback cb) {
        Map<String, String> headers = new HashMap<>();
        headers.put(RtspHeaderNames.TRANSPORT.toString(), transport.toString());
        if (sessionId != null) {
            headers.put(RtspHeaderNames.SESSION.toString(), sessionId);
        }
        String uri = controlPath.contains("://") ? controlPath : url(joinPath(basePath, controlPath));
        send(RtspMethods.SETUP, uri, headers, (response, error) -> {
            if (error != null) {
                cb.setUp(null, transport, error);
                return;
            }
            String session = response.headers().get(RtspHeaderNames.SESSION);
            int timeoutSecs = DEFAULT_SESSION_TIMEOUT_SECS;
            if (session != null) {
                // "12345678;timeout=60": the id, then the session timeout in seconds.
                String[] bits = session.split(";");
                session = bits[0].trim();
                for (int i = 1; i < bits.length; i++) {
                    String p = bits[i].trim();
                    if (p.startsWith("timeout=")) {
                        try {
                            // substring(8) skips "timeout=", so "timeout=60" gives 60; a value
                            // that is not a number leaves 60 as well.
                            timeoutSecs = Integer.parseInt(p.substring(8).trim());
                        } catch (NumberFormatException e) {
                            // default kept
                        }
                    }
                }
                // Only the first SETUP that returns a session starts the keep-alive; later ones
                // find it running and leave it.
                startKeepAlive(session, timeoutSecs);
            }
            // The callback gets the transport parsed from the server's answer, not the one asked
            // for, so server ports given there reach the caller.
            cb.setUp(session, RtspTransportScheme.parse(response.headers().get(RtspHeaderNames.TRANSPORT)), null);
        });
    }

    /**
     * Starts the session playing over the given range ("npt=0.000-"; a value with no unit is
     * taken as normal play time). The callback gets the RTP-Info header, or an error.
     */
    public void play(String sessionId, String range, PlayCallback cb) {
        Map<String, String> headers = new HashMap<>();
        headers.put(RtspHeaderNames.SESSION.toString(), sessionId);
        if (range != null) {
            // Example: "12.5" is sent as "npt=12.5", "clock=..." is sent unchanged, and null sends
            // no Range header.
            headers.put(RtspHeaderNames.RANGE.toString(), range.contains("=") ? range : "npt=" + range);
        }
        // PLAY, TEARDOWN and the keep-alive all go to the presentation URL built from
        // describePath, not to a stream's control URL.
        send(RtspMethods.PLAY, url(describePath), headers, (response, error) -> {
            if (error != null) {
                cb.playing(null, error.toString());
            } else {
                cb.playing(response.headers().get(RtspHeaderNames.RTP_INFO), null);
            }
        });
    }

    /**
     * Ends the session; the callback gets null, or the error.
     */
    public void teardown(String sessionId, Consumer<String> cb) {
        synchronized (this) {
            // Stopped before TEARDOWN is sent, so no OPTIONS goes out for the session being ended.
            cancelKeepAlive();
        }
        Map<String, String> headers = new HashMap<>();
        headers.put(RtspHeaderNames.SESSION.toString(), sessionId);
        send(RtspMethods.TEARDOWN, url(describePath), headers, (response, error) -> cb.accept(error == null ? null : error.toString()));
    }

    // ------------------------------------------------------------------------------------------

    private String url(String path) {
        // Examples: null or "" becomes "/", and "live" becomes "/live".
        String p = StringUtil.isEmpty(path) ? "/" : path.startsWith("/") ? path : "/" + path;
        // A path given with a leading "//" (from joining "/" and an absolute path) is collapsed.
        while (p.startsWith("//")) {
            p = p.substring(1);
        }
        // getHostString gives the host name or address as it was given, without a reverse lookup.
        return "rtsp://" + address.getHostString() + ":" + address.getPort() + p;
    }

    private static String joinPath(String base, String control) {
        // With an empty or root base the control path is used as is, and url adds the leading
        // slash; otherwise joinPath("/a/", "b") and joinPath("/a", "/b") both give "/a/b".
        if (StringUtil.isEmpty(base) || base.equals("/")) {
            return control;
        }
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + (control.startsWith("/") ? control : "/" + control);
    }

    private void send(HttpMethod method, String uri, Map<String, String> headers, ResponseHandler handler) {
        PendingRequest req = new PendingRequest(method, uri, headers, handler);
        ChannelFuture cf;
        synchronized (this) {
            cf = connectFuture;
        }
        if (cf == null) {
            // Not started, or already stopped: the handler is answered at once on the caller's
            // thread.
            handler.response(null, new AvStreamError(0, "RTSP client not started"));
            return;
        }
        // The listener runs at once when the connection is already up, and on the channel's event
        // loop otherwise.
        cf.addListener(f -> {
            if (f.isSuccess()) {
                write(cf.channel(), req);
            } else {
                handler.response(null, new AvStreamError(0, "connection to " + address + " failed"));
            }
        });
    }

    private void write(Channel ch, PendingRequest req) {
        FullHttpRequest request = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, req.method, req.uri);
        int cseq;
        synchronized (this) {
            cseq = nextCSeq++;
            // Registered before the request is written, so its answer always finds the entry.
            pending.put(cseq, req);
            // Built per request under the same lock, since a Digest value depends on the method,
            // the URI and the challenge stored at this moment.
            String authorization = authorization(req);
            if (authorization != null) {
                request.headers().set(RtspHeaderNames.AUTHORIZATION, authorization);
            }
        }
        request.headers().set(RtspHeaderNames.CSEQ, cseq);
        // The caller's headers are set last and would replace a CSeq or Authorization of the same
        // name.
        req.headers.forEach(request.headers()::set);
        ch.writeAndFlush(request).addListener(f -> {
            if (!f.isSuccess()) {
                PendingRequest r;
                synchronized (this) {
                    r = pending.remove(cseq);
                }
                // Null when failPending or a response already took the entry, so the handler is
                // not called a second time.
                if (r != null) {
                    r.handler.response(null, new AvStreamError(0, "failed to send " + req.method + ": " + f.cause()));
                }
            }
        });
    }

    private void received(Channel ch, FullHttpResponse response) {
        String cseqStr = response.headers().get(RtspHeaderNames.CSEQ);
        PendingRequest req;
        synchronized (this) {
            try {
                // Example: a CSeq of " 7 " is trimmed to 7; a missing or non-numeric CSeq finds no
                // request and the response is logged and dropped.
                req = cseqStr == null ? null : pending.remove(Integer.parseInt(cseqStr.trim()));
            } catch (NumberFormatException e) {
                req = null;
            }
        }
        if (req == null) {
            LOG.info("RTSP %s: response with unknown CSeq %s", address, cseqStr);
            return;
        }
        int status = response.status().code();
        // authTried is checked before takeChallenge, so a second 401 neither replaces the stored
        // challenge nor triggers another resend; with no credentials set, the 401 goes to the
        // handler.
        if (status == RtspResponseStatuses.UNAUTHORIZED.code() && !req.authTried && takeChallenge(response)) {
            // Sent once more with the credentials the challenge asks for.
            req.authTried = true;
            // The resend takes a new CSeq in write; the old entry was already removed, so the
            // request is tracked under one number only.
            write(ch, req);
            return;
        }
        // Any status outside 200–299, e.g. 454, becomes an AvStreamError with that code and the
        // reason phrase, and the response is passed along as well.
        if (status / 100 != 2) {
            req.handler.response(response, new AvStreamError(status, response.status().reasonPhrase()));
        } else {
            req.handler.response(response, null);
        }
    }

    /**
     * Reads the WWW-Authenticate challenge; false when there are no credentials or the scheme is
     * neither Digest nor Basic.
     */
    private synchronized boolean takeChallenge(FullHttpResponse response) {
        if (auth == null) {
            return false;
        }
        // All challenge headers are searched for Digest before any Basic one is looked at, so
        // Digest wins when the source offers both.
        for (String challenge : response.headers().getAll(RtspHeaderNames.WWW_AUTHENTICATE)) {
            String c = challenge.trim();
            if (c.regionMatches(true, 0, "Digest", 0, 6)) {
                Map<String, String> params = new HashMap<>();
                Matcher m = AUTH_PARAM.matcher(c);
                while (m.find()) {
                    // Keys are lower-cased so that authorization finds "realm" and "nonce"
                    // whatever case the source used.
                    params.put(m.group(1).toLowerCase(), m.group(2));
                }
                digestChallenge = params;
                return true;
            }
        }
        for (String challenge : response.headers().getAll(RtspHeaderNames.WWW_AUTHENTICATE)) {
            if (challenge.trim().regionMatches(true, 0, "Basic", 0, 5)) {
                basicAuth = true;
                return true;
            }
        }
        return false;
    }

    private String authorization(PendingRequest req) {
        if (auth == null) {
            return null;
        }
        if (digestChallenge != null) {
            // A realm or nonce missing from the challenge is taken as empty.
            String realm = digestChallenge.getOrDefault("realm", "");
            String nonce = digestChallenge.getOrDefault("nonce", "");
            // The digest is MD5(HA1:nonce:HA2), with HA1 = MD5(user:realm:password) and HA2 =
            // MD5(method:uri), and no qop or cnonce.
            String ha1 = md5(auth.userName + ":" + realm + ":" + auth.password);
            String ha2 = md5(req.method.name() + ":" + req.uri);
            String value = "Digest username=\"" + auth.userName + "\", realm=\"" + realm + "\", nonce=\"" + nonce + "\", uri=\"" + req.uri
                + "\", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
            String opaque = digestChallenge.get("opaque");
            // opaque is echoed only when the challenge carried one.
            return opaque == null ? value : value + ", opaque=\"" + opaque + "\"";
        }
        // Without a stored challenge no Authorization is sent, so the first request always goes
        // out without credentials.
        return basicAuth ? auth.toBasicAuthHeader() : null;
    }

    private static String md5(String s) {
        try {
            return StringUtil.toHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is an algorithm every Java platform must provide, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends OPTIONS at half the session timeout, so the source keeps the session.
     */
    private synchronized void startKeepAlive(String sessionId, int timeoutSecs) {
        // No second task while one runs, and none after stop or without a connection.
        if (keepAlive != null || stopped || connectFuture == null) {
            return;
        }
        // Example: a timeout of 60 gives an OPTIONS every 30 s; a timeout of 1 gives 0, raised to
        // 1.
        int interval = Math.max(1, timeoutSecs / 2);
        Map<String, String> headers = Map.of(RtspHeaderNames.SESSION.toString(), sessionId);
        keepAlive = connectFuture.channel().eventLoop().scheduleAtFixedRate(
            () -> send(RtspMethods.OPTIONS, url(describePath), headers, (response, error) -> {
                if (error != null) {
                    LOG.info("RTSP %s: keep-alive failed: %s", address, error);
                }
            }),
            interval, interval, TimeUnit.SECONDS);
    }

    /**
     * Called only with the lock held; cancel(false) lets a tick already running finish.
     */
    private void cancelKeepAlive() {
        if (keepAlive != null) {
            keepAlive.cancel(false);
            keepAlive = null;
        }
    }

    private void failPending(String reason) {
        Map<Integer, PendingRequest> failed;
        synchronized (this) {
            // Copied and cleared under the lock, then failed outside it, so handlers may call back
            // into the client and each entry is failed once.
            failed = new HashMap<>(pending);
            pending.clear();
        }
        for (PendingRequest r : failed.values()) {
            r.handler.response(null, new AvStreamError(0, reason));
        }
    }

    private void connectionGone(String reason) {
        boolean notify;
        synchronized (this) {
            cancelKeepAlive();
            // The listener is told only when the close was not asked for by stop.
            notify = !stopped;
        }
        failPending(reason);
        if (notify && closedListener != null) {
            closedListener.run();
        }
    }

    /**
     * Last handler of the pipeline; its channelInactive fires both when the source closes the
     * connection and when stop closes it.
     */
    private class ResponseReceiver extends SimpleChannelInboundHandler<FullHttpResponse> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse response) {
            received(ctx.channel(), response);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) {
            connectionGone("RTSP connection to " + address + " closed");
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOG.info("RTSP %s: %s", address, cause);
            // The close leads to channelInactive and so to connectionGone, which fails what is
            // pending.
            ctx.close();
        }
    }
}
