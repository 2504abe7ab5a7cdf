/*
 * Creates UDP sockets that receive RTP and send to one peer, each socket also being the handler of
 * its channel. createClientSocket returns at once while binding finishes on the event loop;
 * callers learn the port through getPortAsync, whose waiters run when binding succeeds, or with -1
 * once it finally fails. close may come before binding ends, in which case the channel is closed
 * as soon as it is bound. Incoming packets go to the depacketizer, filtered by the peer's address
 * once connect has set it.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.util.Log;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * RTP sockets on Netty datagram channels of the given event loop group. Binding is asynchronous
 * (so it may be asked for from the event loop itself); a port in use moves on to the next one.
 * Packets longer than the largest packet size given (by default the channel's) are cut short.
 */
public class NettyRtpSocketFactory implements RtpSocketFactory {
    private static final Log LOG = Log.makeLog();
    /**
     * Ports from firstPort up to firstPort + 99 are tried.
     */
    private static final int MAX_PORT_TRIES = 100;

    private final EventLoopGroup group;
    private final int maxPacketSize;

    public NettyRtpSocketFactory(EventLoopGroup group) {
        this(group, 0);
    }

    /**
     * @param maxPacketSize the largest packet received whole, or 0 for the channel's default
     */
    public NettyRtpSocketFactory(EventLoopGroup group, int maxPacketSize) {
        this.group = group;
        this.maxPacketSize = maxPacketSize;
    }

    @Override
    public RtpSocket createClientSocket(RtpDepacketizer depacketizer, int firstPort) {
        NettyRtpSocket socket = new NettyRtpSocket(depacketizer);
        socket.bind(firstPort, 0);
        return socket;
    }

    private class NettyRtpSocket extends SimpleChannelInboundHandler<DatagramPacket> implements RtpSocket {
        private final RtpDepacketizer depacketizer;
        private final List<IntConsumer> portWaiters = new ArrayList<>();
        private volatile Channel channel;
        private volatile InetSocketAddress peer;
        /**
         * Guarded by this: 0 while binding, the bound port once done, -1 after a final failure.
         */
        private int port;
        private boolean closed;

        NettyRtpSocket(RtpDepacketizer depacketizer) {
            this.depacketizer = depacketizer;
        }

        void bind(int firstPort, int tries) {
            // A firstPort of 0 or less asks the OS for any free port and is never retried;
            // otherwise try n uses firstPort + n, for example 5000, then 5001 after 5000 fails.
            int p = firstPort <= 0 ? 0 : firstPort + tries;
            // The same handler instance is added on every try, which is why isSharable returns
            // true.
            Bootstrap b = new Bootstrap().group(group).channel(NioDatagramChannel.class).handler(this);
            if (maxPacketSize > 0) {
                b.option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(maxPacketSize));
            }
            ChannelFuture f = b.bind(p);
            f.addListener(result -> {
                if (result.isSuccess()) {
                    boolean close;
                    // Under the lock, close either sees the channel here or has already set
                    // closed, so whichever comes second closes the channel.
                    synchronized (this) {
                        channel = f.channel();
                        port = ((InetSocketAddress) channel.localAddress()).getPort();
                        close = closed;
                    }
                    // Closed before binding ended: the channel is closed now, but waiters still
                    // get the port.
                    if (close) {
                        f.channel().close();
                    }
                    bound(port);
                } else if (p != 0 && tries + 1 < MAX_PORT_TRIES && !closed) {
                    bind(firstPort, tries + 1);
                } else {
                    LOG.error(result.cause(), "Failed to bind RTP socket from port %s", firstPort);
                    bound(-1);
                }
            });
        }

        /**
         * Waiters are copied and cleared under the lock but called outside it, so a waiter may
         * call back into this socket without deadlock.
         */
        private void bound(int boundPort) {
            List<IntConsumer> waiters;
            synchronized (this) {
                port = boundPort;
                waiters = new ArrayList<>(portWaiters);
                portWaiters.clear();
            }
            for (IntConsumer w : waiters) {
                w.accept(boundPort);
            }
        }

        @Override
        public void getPortAsync(IntConsumer portConsumer) {
            synchronized (this) {
                // Port 0 means binding is still running; once it ends, the port or -1 is given at
                // once.
                if (port == 0) {
                    portWaiters.add(portConsumer);
                    return;
                }
            }
            portConsumer.accept(port);
        }

        @Override
        public void connect(InetAddress address, int port) {
            // Only recorded, not passed to the channel: send addresses each datagram to it and
            // channelRead0 filters by its address.
            peer = new InetSocketAddress(address, port);
        }

        @Override
        public void send(ByteBuf packet) {
            Channel ch = channel;
            InetSocketAddress to = peer;
            // Before binding, before connect or after close the packet is released and dropped, so
            // its buffer does not leak.
            if (ch == null || to == null || !ch.isActive()) {
                packet.release();
                return;
            }
            ch.writeAndFlush(new DatagramPacket(packet, to));
        }

        @Override
        public void close() {
            Channel ch;
            synchronized (this) {
                closed = true;
                ch = channel;
            }
            if (ch != null) {
                ch.close();
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket msg) {
            InetSocketAddress from = peer;
            // Before connect, packets from any sender pass; after it, only those from the peer's
            // address, from any port.
            if (depacketizer == null || (from != null && !from.getAddress().equals(msg.sender().getAddress()))) {
                return;
            }
            // SimpleChannelInboundHandler releases the packet when this method returns, so the
            // depacketizer must copy or retain any content it keeps.
            depacketizer.receiveRtpPacket(msg.content());
        }

        /**
         * Netty refuses to add a handler instance to a second pipeline unless it is sharable, and
         * each port retry adds this one to a new channel.
         */
        @Override
        public boolean isSharable() {
            return true;
        }
    }
}
