/*
 * Starts the standalone RtspServer on a free port as its own process and runs RtspRecorder against
 * its /cam1 source. It checks the refusal both in the recorder's output and in the server's log.
 * It then starts RtspLiveView, opens a web socket to /view/1, and waits for the view to be closed
 * and the refusal to be logged. The view process is stopped in the inner finally and the server in
 * the outer one, so both end even when an assertion fails.
 */
package com.albenex.pss.ivr.test;

import com.albenex.pss.manager.webserver.rtsp.RtspServer;
import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The RTSP harnesses against the program's own standalone RtspServer (which serves no stream): RtspRecorder asks
 * for the stream, is refused and stops after its 5 s; RtspLiveView (1 h run, stopped here) serves its web live view on
 * port 9090 and, when a browser opens /view/1, asks its RTSP source for the stream and closes the view on the refusal.
 */
class RtspRecorderTest {

    @Test
    void recorderAndLiveViewAskTheRtspServer(@TempDir Path dir) throws Exception {
        // A free port keeps the server from clashing with anything else listening on this machine.
        int port = ToolProcess.freePort();
        String source = "rtsp://127.0.0.1:" + port + "/cam1";
        Path serverLog = dir.resolve("server.log");
        Process server = ToolProcess.start(dir, serverLog, RtspServer.class.getName(), Integer.toString(port));
        try {
            // The recorder starts only after the server has logged its startup, so it meets a
            // listening server.
            ToolProcess.awaitOutput(serverLog, "Starting RTSP server", 60);
            String recorder = ToolProcess.run(dir, 60, RtspRecorder.class.getName(), source);
            assertTrue(recorder.contains("Started 1 recorders") && recorder.contains("rec-1: RTSP error No session description")
                    && recorder.contains("Stopping recorders"), recorder);
            // Confirms on the server side that the recorder's request reached /cam1.
            assertTrue(ToolProcess.awaitOutput(serverLog, "asked for /cam1", 10).contains("asked for /cam1"));

            Path viewLog = dir.resolve("view.log");
            Process view = ToolProcess.start(dir, viewLog, RtspLiveView.class.getName(), source);
            try {
                CompletableFuture<Integer> closed = new CompletableFuture<>();
                WebSocket socket = null;
                // Retries up to 100 times, 300 ms apart, while the live view process is not yet
                // listening on 9090; a failed connect arrives as an ExecutionException.
                for (int i = 0; i < 100 && socket == null; i++) {
                    try {
                        socket = HttpClient.newHttpClient().newWebSocketBuilder()
                                .buildAsync(URI.create("ws://127.0.0.1:9090/view/1"), new WebSocket.Listener() {
                                    @Override
                                    public CompletableFuture<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                                        // The close status code completes the future the test
                                        // waits on.
                                        closed.complete(statusCode);
                                        return null;
                                    }
                                }).get(10, TimeUnit.SECONDS);
                    } catch (java.util.concurrent.ExecutionException notListeningYet) {
                        Thread.sleep(300);
                    }
                }
                assertTrue(socket != null, "no live view on port 9090");
                // Throws a TimeoutException if the view is not closed within 30 seconds; the
                // status code itself is not checked.
                closed.get(30, TimeUnit.SECONDS);
                String log = ToolProcess.awaitOutput(viewLog, "No session description", 10);
                assertTrue(log.contains("web socket created for " + source) && log.contains("No session description"), log);
            } finally {
                ToolProcess.stop(view);
            }
        } finally {
            ToolProcess.stop(server);
        }
    }
}
