package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Streaming and video walls on the started service: the video walls (/api/tvm-walls, /api/tvm-events), the RTSP
 * output settings (/api/settings/rtsp), the video management link (/api/genetec) and changes to the streaming
 * server settings (/api/settings/streaming-server) each need a licensed feature, so this unlicensed server refuses
 * them even to its administrator.
 */
class TvmWallsResourceTest {

    @Test
    void streamingAndWallsNeedTheirLicences() throws Exception {
        StartedService service = StartedService.get();
        assertEquals(403, service.send("GET", "/api/tvm-walls/wall-" + System.nanoTime(), null).statusCode());
        assertEquals(403, service.send("GET", "/api/tvm-events", null).statusCode());
        assertEquals(403, service.send("GET", "/api/settings/rtsp", null).statusCode());
        assertEquals(403, service.send("PUT", "/api/settings/rtsp", "{\"rtspServerEnabled\":true}").statusCode());
        assertEquals(403, service.send("GET", "/api/genetec/streaming", null).statusCode());

        // the streaming server settings are shown (to whoever sees Wi-Fi profiles), but not changed or exported
        JsonObject shown = object(service.send("GET", "/api/settings/streaming-server", null));
        assertTrue(!shown.has("config") || shown.get("config").isJsonNull(), shown.toString());
        assertEquals(403, service.send("POST", "/api/settings/streaming-server/import", "{\"hostname\":\"streaming.example\"}").statusCode());
        assertEquals(403, service.send("GET", "/api/settings/streaming-server/export", null).statusCode());
    }

    private static JsonObject object(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }
}
