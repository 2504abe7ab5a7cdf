package com.albenex.pss.manager.webserver.api.settings.watermark;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Watermark settings (/api/settings/playback-watermark) and the watermark preview (/api/settings/watermark/preview),
 * which is tested up to the codec server.
 */
class WatermarkSettingsResourceTest {

    private static String config(String text) {
        return "{\"watermarks\":[{\"type\":\"TEXT\",\"style\":{\"fontSize\":\"MEDIUM\",\"colour\":\"#00FFFF\",\"fontOpacity\":100,"
                + "\"backgroundOpacity\":50},\"position\":\"TOP_LEFT\",\"text\":[\"" + text + "\"]}]}";
    }

    @Test
    void savesThePlaybackWatermark() throws Exception {
        StartedService s = StartedService.get();
        String text = "wm-" + System.nanoTime();
        JsonObject settings = JsonParser.parseString(s.send("GET", "/api/settings/playback-watermark", null).body()).getAsJsonObject();
        settings.addProperty("enabled", false);
        settings.add("configuration", JsonParser.parseString(config(text)));
        HttpResponse<String> saved = s.send("PUT", "/api/settings/playback-watermark", settings.toString());
        assertEquals(200, saved.statusCode(), saved.body());
        String read = s.send("GET", "/api/settings/playback-watermark", null).body();
        assertTrue(read.contains(text), read);
    }

    @Test
    void rendersThePreviewUpToTheCodecServer() throws Exception {
        // the preview frame is drawn by the codec server, an outside program this installation has not: the
        // watermarks are built and handed to the codec pipeline, which never answers
        HttpResponse<String> preview = StartedService.get().send("POST", "/api/settings/watermark/preview", config("preview"));
        assertEquals(400, preview.statusCode(), preview.body());
        assertTrue(preview.body().contains("errorWatermarkPreview") && preview.body().contains("transcoding"), preview.body());
    }
}
