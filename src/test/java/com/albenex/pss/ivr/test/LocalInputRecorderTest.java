package com.albenex.pss.ivr.test;

import com.albenex.pss.toolsupport.ToolProcess;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The local-input harnesses on a machine with no local video inputs: LocalInputRecorder records them for its 20 s and
 * stops; LocalInputLiveView (1 h run, stopped here) serves its web live view on port 9090 and refuses the view of an
 * input it does not have.
 */
class LocalInputRecorderTest {

    @Test
    void recordsAndServesTheLocalInputs(@TempDir Path dir) throws Exception {
        String recorder = ToolProcess.run(dir, 60, LocalInputRecorder.class.getName());
        assertTrue(recorder.contains("Stopping recording") && recorder.contains("LocalInputRecorder: Stopped")
                && !recorder.contains("Error in"), recorder);

        Path viewLog = dir.resolve("view.log");
        Process view = ToolProcess.start(dir, viewLog, LocalInputLiveView.class.getName());
        try {
            boolean refused = false;
            for (int i = 0; i < 100 && !refused; i++) {
                try {
                    HttpClient.newHttpClient().newWebSocketBuilder()
                            .buildAsync(URI.create("ws://127.0.0.1:9090/view/1"), new WebSocket.Listener() {
                            }).get(10, TimeUnit.SECONDS);
                } catch (ExecutionException e) {
                    refused = e.getCause() instanceof java.net.http.WebSocketHandshakeException;
                    Thread.sleep(300);
                }
            }
            String log = ToolProcess.awaitOutput(viewLog, "Rejected WS for path 1", 10);
            assertTrue(refused && log.contains("Rejected WS for path 1"), log);
        } finally {
            ToolProcess.stop(view);
        }
    }
}
