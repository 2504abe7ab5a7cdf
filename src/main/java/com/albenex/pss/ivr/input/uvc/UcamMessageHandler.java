/*
 * Last handler in each ucam connection. It registers the connection in the shared ChannelGroup and
 * passes decoded messages to the callback. On any error, including an exception from the callback,
 * it logs and closes the connection.
 */
package com.albenex.pss.ivr.input.uvc;

import com.albenex.pss.util.Log;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.group.ChannelGroup;

public class UcamMessageHandler extends ChannelInboundHandlerAdapter {
    
    private static final Log LOG = Log.makeLog();
    private final ChannelGroup channels;
    private final UcamChannelFactory.UcamMessageConsumer callback;
    
    public UcamMessageHandler(ChannelGroup channels, UcamChannelFactory.UcamMessageConsumer callback) {
        this.channels = channels;
        this.callback = callback;
    }
    
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // Registering the connection here lets the controller's closeConnection close every
        // accepted connection with one call.
        channels.add(ctx.channel());
        super.channelActive(ctx);
    }
    
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Objects other than UcamMessage are ignored and not passed further down the pipeline.
        if (msg instanceof UcamMessage) {
            callback.accept((UcamMessage)msg);
        }
        
    }
    
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        LOG.error(cause, "failed to process ucam message");
        // This closes only the one ucam connection; the listening socket stays bound.
        ctx.channel().close();
    }


}
