/*
 * Runs a Netty-based RTSP listener. start() builds boss and worker event-loop groups, gives the
 * worker group to the shared RtspGlobals along with an RTP socket factory, and binds a TCP port.
 * Each accepted connection gets a pipeline that decodes, encodes, aggregates and dispatches
 * requests, and all connections share one RtspRequestBasicHandler built from the globals and the
 * endpoint resolver. shutdown() is meant to follow start() and tears down the listen socket, the
 * handler and the groups in that order, while main() runs a standalone server with a dummy
 * resolver.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.model.monitor.GeneralSystemWarning;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssThreadUtil;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.rtsp.RtspEncoder;

import java.util.concurrent.Executors;

public class RtspServer {
    private static final Log LOG = Log.makeLog();
    private final int port;
    private final RtspGlobals globals;
    private final RtspEndpointResolver endpointResolver;
    /**
     * The boss group accepts connections; the worker group services the accepted channels and is
     * also handed to globals together with the RTP socket factory.
     */
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private Channel listenSocket;
    private RtspRequestBasicHandler handler;

    public RtspServer(int port, RtspGlobals globals, RtspEndpointResolver endpointResolver) {
        this.port = port;
        this.globals = globals;
        this.endpointResolver = endpointResolver;
    }

    public void start() throws Exception
    {
        // The resolver must be non-null; the check only fires when assertions are enabled.
        assert endpointResolver != null;
        bossGroup = new NioEventLoopGroup();
        workerGroup = new NioEventLoopGroup();
        globals.setup(workerGroup, new NettyRtpSocketFactory(workerGroup));
        handler = new RtspRequestBasicHandler(globals, endpointResolver);

        ServerBootstrap b = new ServerBootstrap();
        b.group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        // Inbound bytes pass the decoder, then the aggregator, then the handler;
                        // the encoder is outbound, so it applies to responses the handler writes.
                        // Each connection gets fresh codec and aggregator instances but wraps the
                        // single shared handler.
                        ch.pipeline()
                            .addLast("decoder", new RtspDecoderWithInterleave())
                            .addLast("encoder", new RtspEncoder())
                            .addLast("aggregator", new HttpObjectAggregator(1000000)) // Max 1MB RTSP content body
                            .addLast("handler", new RtspChannelInboundHandler(handler));
                    }
                })
                .option(ChannelOption.SO_BACKLOG, 128)
                .childOption(ChannelOption.SO_KEEPALIVE, true);
        
        // Bind and start to accept incoming connections.
        LOG.info("Starting RTSP server");
        // bind() returns at once, so success or failure is only known in the listener below, and
        // start() does not throw on a busy port.
        ChannelFuture future = b.bind(port);
        future.addListener(result -> {
            if (!result.isSuccess()) {
                LOG.error(result.cause(), "failed to bind RTSP port %s", port);
                UiBundle.MessageFormatArgs name = UiBundle.Key.RtspServerName.noArgs();
                // A bind failure reaches users as a general system warning naming the RTSP server,
                // the port and the streaming brand name, rather than as an exception.
                globals.logic.addWarning(new GeneralSystemWarning(
                		UiBundle.Key.RtspFailedToBindPort.addArgs(name, port),
                		UiBundle.Key.RtspFailedToBindPortMessage.addArgs(name, port, Brand.getStreamingName())));
            }
        });
        // The channel is taken from the future without waiting for the bind, so shutdown() has
        // something to close even while the bind is pending.
        listenSocket = future.channel();
    }
    
    public void shutdown() {
        try {
            if (listenSocket != null) {
                ChannelFuture closeFuture = listenSocket.close();
                // Waits up to 5000 ms for the close; sync() then rethrows any close failure, which
                // the catch below logs.
                if (closeFuture.await(5000)) {
                    closeFuture.sync();
                } else {
                    LOG.error("RTSP server shutdown timed out");
                }
            }
            if (handler != null) {
                handler.close();
            }
            if (workerGroup != null) {
                PssThreadUtil.shutdownGracefully(workerGroup);
            }
            if (bossGroup != null) {
                PssThreadUtil.shutdownGracefully(bossGroup);
            }
        } catch (Throwable t) {
            LOG.error(t, "Error shutting down RTSP server");
        } finally {
            // These fields are cleared even after an error, so a second shutdown() skips the
            // socket and event-loop steps.
            listenSocket = null;
            workerGroup = null;
            bossGroup = null;
        }
    }

    public static void main(String[] args) throws Exception
    {
        // Default is the standard RTSP port 554; a first argument overrides it, and a non-numeric
        // argument throws NumberFormatException.
        int port = 554;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        }

        RtspGlobals globals = new RtspGlobals(null, Executors.newScheduledThreadPool(1), null, null);
        RtspServer server = new RtspServer(port, globals, new RtspDummyEndpointResolver());
        server.start();
        // Keeps the server up for 24 hours (86,400,000 ms) before shutting it down.
        Thread.sleep(24*60*60*1000);
        server.shutdown();
    }
}
