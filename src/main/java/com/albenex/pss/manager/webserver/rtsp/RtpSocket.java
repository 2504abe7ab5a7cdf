package com.albenex.pss.manager.webserver.rtsp;

import io.netty.buffer.ByteBuf;

import java.net.InetAddress;
import java.util.function.IntConsumer;

/**
 * One UDP socket of an RTP session (the RTP or the RTCP one). Packets that arrive go to the
 * socket's depacketizer, if it has one; packets sent go to the peer set by connect.
 */
public interface RtpSocket {

    /** Gives the local port once the socket is bound (at once if it already is); -1 if binding failed. */
    void getPortAsync(IntConsumer portConsumer);

    /** Sets the peer: packets are sent there, and only packets from there are taken. */
    void connect(InetAddress address, int port);

    /** Sends one packet to the peer; the socket takes over the buffer. Dropped when not connected. */
    void send(ByteBuf packet);

    void close();
}
