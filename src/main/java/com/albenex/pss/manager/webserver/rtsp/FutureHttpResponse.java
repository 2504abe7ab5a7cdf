/*
 * Holds an RTSP reply that may be produced after its request was read. setup records the request
 * details, the channel context and a callback; respond stores the reply and runs that callback.
 * sendIfReady then adds Content-Length and, when asked, Connection: close, writes the reply and
 * can close the channel. The object's monitor guards the stored fields.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.util.Log;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.rtsp.RtspHeaderNames;

public class FutureHttpResponse {

    static final Log LOG = Log.makeLog();

    private String method;
    private String path;
    private ChannelHandlerContext ctx;
    private Runnable onResponse;
    private boolean closeConnection;

    private HttpResponse response;

    public FutureHttpResponse() {
    }

    public FutureHttpResponse(HttpResponse response) {
        this.response = response;
    }

    public void respond(HttpResponse response) {
        Runnable onResponse;
        // The callback is read under the lock but run after it is released, so it does not run
        // while holding this object's monitor. If respond comes before setup, no callback runs.
        synchronized (this) {
            this.response = response;
            onResponse = this.onResponse;
        }
        if (onResponse != null) {
            onResponse.run();
        }
    }

    /** Returns the response or null if there isn't one. */
    public HttpResponse getResponseIfReady() {
        return response;
    }

    synchronized void setup(String method, String path, boolean closeConnection, ChannelHandlerContext ctx, Runnable onResponse) {
        this.method = method;
        this.path = path;
        this.closeConnection = closeConnection;
        this.ctx = ctx;
        this.onResponse = onResponse;
    }

    synchronized boolean sendIfReady() {
        // Returns false without writing when no reply is stored yet.
        if (response == null) return false;

        // Length is the readable byte count of a FullHttpResponse's content and "0" for any other
        // response. Example: a 12-byte body gives Content-Length 12.
        String length = "0";
        if (response instanceof FullHttpResponse) {
            FullHttpResponse fullResponse = (FullHttpResponse) response;
            if (fullResponse.content() != null) length = "" + fullResponse.content().readableBytes();
        }

        response.headers().add(RtspHeaderNames.CONTENT_LENGTH, length);
        if (closeConnection) response.headers().add(RtspHeaderNames.CONNECTION, "close");

        LOG.trace("RTSP %s %s -> %s %s%s", method, path, response.status(), length, closeConnection ? " (close)" : "");

        ctx.channel().writeAndFlush(response);
        if (closeConnection) ctx.channel().close();

        return true;
    }

}
