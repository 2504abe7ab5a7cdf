/*
 * Builds the loopback TCP server that ucam connects to. Each connection's bytes are cut into
 * frames, decoded into UcamMessage objects and handed to a callback. Accepted connections join the
 * given ChannelGroup so they can all be closed together.
 */
package com.albenex.pss.ivr.input.uvc;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.io.IOException;
import java.net.InetAddress;

public class UcamChannelFactory {
    
    private EventLoopGroup group;

    public UcamChannelFactory(EventLoopGroup group) {
        this.group = group;
    }
    
    /**
     * Port 0 lets the OS pick a free port; callers read it back from the returned channel's local
     * address.
     */
    public Channel create(final ChannelGroup channels, final UcamMessageConsumer callback) {
        // create on ephemeral port
        return create(channels, 0, callback);
    }
    
    public Channel create(final ChannelGroup channels, int port, final UcamMessageConsumer callback) {
        
        // bind() blocks until the loopback socket is bound, ignoring interrupts, so the returned
        // channel already has its port.
        return new ServerBootstrap()
                .channel(NioServerSocketChannel.class)
                .group(group)
                .localAddress(InetAddress.getLoopbackAddress(), port)
                .childHandler(new ChannelInitializer<SocketChannel>() {

                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        // The header holds 4 bytes of type and stream id, then a 4-byte length at
                        // offset 4. Adjustment 8 adds the timestamp to that length, so a length of
                        // 100 gives a 116-byte frame. Frames over 1,000,000 bytes fail the
                        // connection.
                        ch.pipeline()
                            .addLast("ucam-frame-decoder", new LengthFieldBasedFrameDecoder(1000000, 4, 4, 8, 0))
                            .addLast("ucam-message-decoder", new UcamMessageDecoder())
                            .addLast("ucam-message-handler", new UcamMessageHandler(channels, callback));
                    }
                })
                .bind().syncUninterruptibly().channel();
    }

    /**
     * An IOException thrown here closes the connection that delivered the message.
     */
    @FunctionalInterface
    public interface UcamMessageConsumer {
        void accept(UcamMessage message) throws IOException;
    }
}
