package com.albenex.pss.manager.webserver.rtsp;

/**
 * Makes the UDP sockets of RTP sessions.
 */
public interface RtpSocketFactory {

    /**
     * A socket that feeds what it receives to the depacketizer (none: received packets are dropped),
     * bound to the first free port from firstPort up (0: any free port).
     */
    RtpSocket createClientSocket(RtpDepacketizer depacketizer, int firstPort) throws Exception;

    /** A socket for sending a stream, bound to any free port; what it receives is dropped. */
    default RtpSocket createServerSocket() throws Exception {
        return createClientSocket(null, 0);
    }
}
