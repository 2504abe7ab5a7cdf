package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.util.Log;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.rtsp.RtspHeaderNames;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The end of one RTSP connection's pipeline: hands each whole request to the shared request
 * handler and sends the answers in the order the requests came, each once it is ready (some, such
 * as DESCRIBE, are answered later from another thread).
 */
public class RtspChannelInboundHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
    private static final Log LOG = Log.makeLog();

    private final RtspRequestBasicHandler handler;
    private final Deque<FutureHttpResponse> pending = new ArrayDeque<>();

    public RtspChannelInboundHandler(RtspRequestBasicHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
        boolean close = HttpHeaderValues.CLOSE.contentEqualsIgnoreCase(request.headers().get(RtspHeaderNames.CONNECTION));
        FutureHttpResponse response = handler.handle(ctx, request);
        response.setup(request.method().name(), request.uri(), close, ctx, this::sendReady);
        synchronized (this) {
            pending.add(response);
        }
        sendReady();
    }

    /** Sends the answers that are ready, in request order, stopping at the first one that is not. */
    private synchronized void sendReady() {
        while (!pending.isEmpty() && pending.peek().sendIfReady()) {
            pending.poll();
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        handler.connectionClosed(ctx.channel());
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LOG.info("RTSP connection %s failed: %s", ctx.channel().remoteAddress(), cause.toString());
        ctx.close();
    }
}
