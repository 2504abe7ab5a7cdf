/*
 * Child process entry point: connects back to the listener at the address and port given as the
 * first two arguments, and sends a hello carrying the token from the third. It then loops, reading
 * each request, passing it to AuthSlaveHandler and writing the response on the same socket until
 * the peer closes the connection. Any failure is logged and ends main, including missing arguments
 * and an unsupported platform.
 */
package com.albenex.pss.authslave;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Separate process to authenticate Windows logins and expose their group IDs for passthrough
 */
public class AuthSlave {

    private static final Log LOG = Log.makeLog();

    public static void main(String[] args) {
        try {
            if (!OsUtil.isWaffleAuthSupported()) {
                throw new IOException("Waffle auth not supported on this platform");
            }
            String address = args[0];
            int port = Integer.parseInt(args[1]);
            String authToken = args[2];
            AuthSlave slave = new AuthSlave(new InetSocketAddress(address, port), authToken);
            slave.run();
        } catch (Throwable t) {
            // Catching Throwable means a bad argument count or port number ends in a logged
            // message rather than an uncaught exception.
            LOG.error(t, "Waffle slave exiting");
        }
    }

    private AuthSlaveHandler handler = new AuthSlaveHandler();
    private InetSocketAddress address;
    private String authToken;

    public AuthSlave(InetSocketAddress address, String authToken) {
        this.address = address;
        this.authToken = authToken;
    }

    public void run() throws Exception {
        LOG.info("Connecting to %s", address);
        try (AuthSlaveSocket s = new AuthSlaveSocket(new Socket(address.getAddress(), address.getPort()))) {
            LOG.info("Connected - sending hello");
            // The hello must be the first message, because the manager reads it and checks the
            // token before sending any request.
            s.sendMessage(new AuthSlaveHelloDto(authToken));
            while (true) {
                AuthSlaveRequestDto request = s.readMessage(AuthSlaveRequestDto.class);
                // readMessage returns null at end of stream, which is the normal way this loop
                // ends.
                if (request == null) {
                    LOG.info("Connection closed");
                    break;
                }
                AuthSlaveResponseDto response = handler.handleRequest(request);
                s.sendMessage(response);
            }
        }
    }
}
