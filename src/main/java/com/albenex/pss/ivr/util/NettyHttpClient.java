/*
 * Sends one-shot asynchronous HTTP and HTTPS GET and POST requests on a caller-supplied Netty
 * event loop group and hands each result to a callback. get and post look up or create a
 * per-address Endpoint under the client mutex. The Endpoint builds the request, opens a fresh
 * connection marked Connection: close, and installs a ResponseHandler that delivers either the
 * aggregated response or a synthetic 503 response. Connect failures, socket errors, early closes,
 * timeouts and a closed client all report through that same 503. After close, new requests fail
 * without connecting.
 */
package com.albenex.pss.ivr.util;

import com.albenex.pss.ivr.input.LocalVideoInputAuth;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.ssl.SslContextBuilder;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class NettyHttpClient {
    private static final Log LOG = Log.makeLog();

    /**
     * Runs the channel event loops, failRequest callbacks and the per-request timeout task.
     */
    private final EventLoopGroup executor;

    /**
     * Guards closed and addressToEndpoint. Once closed is set it stays set, and getEndpoint then
     * returns null.
     */
    private final Object clientMutex = new Object();
    private boolean closed;
    private final HashMap<InetSocketAddress, Endpoint> addressToEndpoint = new HashMap<>();

    public NettyHttpClient(EventLoopGroup executor) {
        this.executor = executor;
    }

    /**
     * Only the first call closes the endpoints, and later calls return at once. Because closed is
     * already set, getEndpoint adds no new entries while the map is walked.
     */
    public void close() {
        synchronized (clientMutex) {
            if (closed) {
                return;
            }
            closed = true;
        }

        for (Endpoint ep : addressToEndpoint.values()) {
            ep.close();
        }
    }

    /**
     * With no endpoint because the client is closed, the callback still gets a 503 response,
     * delivered asynchronously on the executor.
     */
    public void get(URI uri, LocalVideoInputAuth auth, Consumer<FullHttpResponse> callback) {
        Endpoint endpoint = getEndpoint(uri);

        if (endpoint != null) {
            endpoint.request(uri, auth, HttpMethod.GET, null, callback);
        } else {
            failRequest(null, callback);
        }
    }

    /**
     * When the client is closed, the payload is released here rather than sent.
     */
    public void post(URI uri, LocalVideoInputAuth auth, ByteBuf payload, Consumer<FullHttpResponse> callback) {
        Endpoint endpoint = getEndpoint(uri);

        if (endpoint != null) {
            endpoint.request(uri, auth, HttpMethod.POST, payload, callback);
        } else {
            failRequest(payload, callback);
        }
    }

    private Endpoint getEndpoint(URI uri) {
        synchronized (clientMutex) {
            if (closed) {
                return null;
            }

            InetSocketAddress address = new InetSocketAddress(uri.getHost(), getPort(uri));
            Endpoint endpoint = addressToEndpoint.get(address);
            if (endpoint == null) {
                endpoint = new Endpoint(address);
                addressToEndpoint.put(address, endpoint);
            }

            return endpoint;
        }
    }

    private int getPort(URI uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        } else if (StringUtil.areEqual(uri.getScheme(), "https")) {
            return 443;
        } else {
            return 80;
        }
    }

    private void failRequest(ByteBuf payload, Consumer<FullHttpResponse> callback) {
        if (payload != null) {
            payload.release();
        }
        // The callback runs on the executor, not on the caller's thread, so callers get the same
        // asynchronous delivery as for a real response.
        executor.execute(() -> callback.accept(getErrorResponse()));
    }

    private FullHttpResponse getErrorResponse() {
        // A new 503 with an empty body stands for every local failure. The response alone does not
        // tell callers which cause occurred.
        return new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.SERVICE_UNAVAILABLE);
    }

    /**
     * One per host and port. It holds no connection, so each request builds its own Bootstrap and
     * socket.
     */
    private class Endpoint {
        /**
         * Seconds after a successful connect before the channel is closed and any still-pending
         * request is failed.
         */
        private static final int TIMEOUT = 10;

        private InetSocketAddress address;

        public Endpoint(InetSocketAddress address) {
            this.address = address;
        }

        public void close() {

        }

        public void request(URI uri, LocalVideoInputAuth auth, HttpMethod method, ByteBuf payload,
                Consumer<FullHttpResponse> callback) {
            // GET passes a null payload, so an empty buffer is sent and Content-Length becomes 0.
            ByteBuf actualPayload = payload == null ? Unpooled.buffer(0) : payload;

            // Sanitize the URI so only the path, query and fragment are sent in the HTTP request.
            URI httpUri;
            try {
                String rawPath = uri.getRawPath();
                httpUri = new URI((rawPath == null || rawPath.isEmpty() ? "/" : rawPath)
                        + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                        + (uri.getRawFragment() == null ? "" : "#" + uri.getRawFragment()));
            } catch (URISyntaxException e) {
                // A malformed URI is thrown as an Error on the calling thread instead of being
                // reported through the callback.
                throw new Error("Invalid URI " + uri, e);
            }

            DefaultFullHttpRequest req = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, httpUri.toString(),
                    actualPayload);
            // The Host header uses the host string, with the port when the URI gives one.
            req.headers().set(HttpHeaderNames.HOST, uri.getPort() == -1 ? address.getHostString()
                    : address.getHostString() + ":" + uri.getPort());
            req.headers().set(HttpHeaderNames.CONTENT_LENGTH, actualPayload.readableBytes());
            // Each socket carries one request, so the server is told not to keep it open.
            req.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);
            if (auth != null) {
                req.headers().set(HttpHeaderNames.AUTHORIZATION, auth.toBasicAuthHeader());
            }

            ResponseHandler responseHandler = new ResponseHandler(method + " " + uri, callback);

            Bootstrap b = new Bootstrap();
            b.group(executor);
            b.channel(NioSocketChannel.class);
            b.option(ChannelOption.SO_KEEPALIVE, true);
            b.option(ChannelOption.TCP_NODELAY, true);
            b.handler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    // An https URI gets TLS, checked against the JVM's default trust store and the host name.
                    if (StringUtil.areEqual(uri.getScheme(), "https")) {
                        ch.pipeline().addLast("ssl", SslContextBuilder.forClient().endpointIdentificationAlgorithm("HTTPS")
                                .build().newHandler(ch.alloc(), address.getHostString(), address.getPort()));
                    }
                    ch.pipeline().addLast("codec", new HttpClientCodec());
                    // Joins the response into one FullHttpResponse, holding at most 65536 content
                    // bytes.
                    ch.pipeline().addLast("aggregator", new HttpObjectAggregator(65536));
                    ch.pipeline().addLast(responseHandler);
                }
            });

            // Establish the connection.
            ChannelFuture connectFuture = b.connect(address);
            connectFuture.addListener(future -> {
                // The listener runs only after the connect has completed, so await returns at once
                // here.
                final Channel channel = connectFuture.await().channel();
                if (connectFuture.isSuccess()) {
                    // The timeout is scheduled even if a response arrives first. By then the
                    // callback is cleared, so the timeout only closes a channel that is already
                    // closed.
                    executor.schedule(() -> responseHandler.timeout(channel), TIMEOUT, TimeUnit.SECONDS);
                    // A close after a response finds the callback cleared and logs nothing. A
                    // close before any response logs "closed by server" and fails the request.
                    channel.closeFuture().addListener(closeFuture -> responseHandler.socketClosed(channel));
                    channel.writeAndFlush(req);
                } else {
                    responseHandler.connectFailed();
                }
            });
        }
    }

    /**
     * One handler per request. Every outcome ends in respond, which hands out the callback at most
     * once.
     */
    private class ResponseHandler extends SimpleChannelInboundHandler<HttpObject> {
        private final String description;
        private final Object mutex = new Object();
        private Consumer<FullHttpResponse> callback;

        ResponseHandler(String description, Consumer<FullHttpResponse> callback) {
            this.description = description;
            this.callback = callback;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, HttpObject msg) throws Exception {
            // SimpleChannelInboundHandler releases msg after this method returns, so a callback
            // must copy or retain any content it keeps. A message that is not a full response is
            // not delivered, and the close below then fails the request through socketClosed.
            if (msg instanceof FullHttpResponse) {
                respond((FullHttpResponse) msg);
            }
            ctx.channel().close();
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            LOG.error(cause, "%s Socket error", description);
            ctx.channel().close();
            failed();
        }

        public void timeout(Channel c) {
            c.close();
            // This check outside the lock only decides whether to log. respond checks again under
            // the mutex.
            if (callback != null) {
                LOG.error("%s Request timeout", description);
                failed();
            }
        }

        public void socketClosed(Channel c) {
            c.close();
            if (callback != null) {
                LOG.error("%s Socket closed by server", description);
                failed();
            }
        }

        public void connectFailed() {
            if (callback != null) {
                LOG.error("%s Socket connection failed", description);
                failed();
            }
        }

        private void failed() {
            respond(getErrorResponse());
        }

        /**
         * Swapping the callback to null under the mutex lets at most one of the competing paths
         * (read, timeout, close, error, connect failure) deliver a result.
         */
        private void respond(FullHttpResponse msg) {
            Consumer<FullHttpResponse> callback;
            synchronized (mutex) {
                callback = this.callback;
                this.callback = null;
            }

            if (callback != null) {
                callback.accept(msg);
            }
        }
    }
}
