/*
 * Starts the RTSP server in its own process on a free port, waits for its start message in the
 * log, then sends raw RTSP requests over plain sockets. exchange writes one request and reads the
 * reply only up to the blank line ending its headers, retrying the connection while the port is
 * not yet bound. The process is stopped in finally so a failing assertion does not leave it
 * running.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The standalone RtspServer (24 h run, stopped here) serves RTSP on the port given: it answers OPTIONS with its
 * methods and, having no endpoints standalone, DESCRIBE of any path with 404.
 */
class RtspServerTest {

    @Test
    void answersRtspRequests(@TempDir Path dir) throws Exception {
        int port = ToolProcess.freePort();
        Path log = dir.resolve("server.log");
        Process server = ToolProcess.start(dir, log, RtspServer.class.getName(), Integer.toString(port));
        try {
            // The log line only shows that startup began, which is why exchange still retries
            // refused connections.
            ToolProcess.awaitOutput(log, "Starting RTSP server", 60);
            String options = exchange(port, "OPTIONS rtsp://127.0.0.1:" + port + "/cam1 RTSP/1.0\r\nCSeq: 1\r\n\r\n");
            assertTrue(options.startsWith("RTSP/1.0 200") && options.contains("DESCRIBE"), options);
            String describe = exchange(port, "DESCRIBE rtsp://127.0.0.1:" + port + "/cam1 RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n");
            // Lower-casing matches the CSeq header in whatever case the server writes it, and the
            // echoed 2 ties the reply to this request.
            assertTrue(describe.startsWith("RTSP/1.0 404") && describe.toLowerCase().contains("cseq: 2"), describe);
            // The server logs the path it was asked for; waiting up to 10 seconds covers a log
            // line written after the reply was sent.
            assertTrue(ToolProcess.awaitOutput(log, "asked for /cam1", 10).contains("asked for /cam1"));
        } finally {
            ToolProcess.stop(server);
        }
    }

    private static String exchange(int port, String request) throws Exception {
        // The loop has no bound of its own: the catch either sleeps and retries or rethrows. A
        // refused attempt 51 rethrows, giving 52 tries about 10 seconds apart in total.
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // A ten-second read timeout makes a server that never finishes its headers fail
                // the test instead of hanging it.
                socket.setSoTimeout(10000);
                OutputStream out = socket.getOutputStream();
                out.write(request.getBytes(StandardCharsets.US_ASCII));
                out.flush();
                InputStream in = socket.getInputStream();
                StringBuilder response = new StringBuilder();
                // Reading byte by byte consumes nothing past the headers, so any body is ignored.
                // An end of stream stops the loop early and returns whatever arrived.
                while (!response.toString().contains("\r\n\r\n")) {
                    int b = in.read();
                    if (b < 0) {
                        break;
                    }
                    response.append((char) b);
                }
                return response.toString();
            } catch (java.net.ConnectException notYetBound) {
                if (attempt > 50) {
                    throw notYetBound;
                }
                Thread.sleep(200);
            }
        }
    }
}
