/*
 * Saves playback watermark settings through a read-modify-write against the shared service, and
 * requests a watermark preview image. config builds the JSON for a single cyan text watermark at
 * the top left whose only line is the given text. It serves both as the settings' configuration
 * and as the preview request body.
 */
package com.albenex.pss.manager.webserver.api.settings.watermark;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Watermark settings (/api/settings/playback-watermark) and the watermark preview (/api/settings/watermark/preview).
 */
class WatermarkSettingsResourceTest {

    private static String config(String text) {
        // text is spliced in without escaping, so it must not contain quotes or backslashes; both
        // callers pass plain words.
        return "{\"watermarks\":[{\"type\":\"TEXT\",\"style\":{\"fontSize\":\"MEDIUM\",\"colour\":\"#00FFFF\",\"fontOpacity\":100,"
                + "\"backgroundOpacity\":50},\"position\":\"TOP_LEFT\",\"text\":[\"" + text + "\"]}]}";
    }

    @Test
    void savesThePlaybackWatermark() throws Exception {
        StartedService s = StartedService.get();
        // nanoTime makes the text unique, so finding it in the read-back proves this save took
        // effect rather than one from an earlier run.
        String text = "wm-" + System.nanoTime();
        JsonObject settings = JsonParser.parseString(s.send("GET", "/api/settings/playback-watermark", null).body()).getAsJsonObject();
        // Watermarking is left disabled; the test only requires the configuration to be stored and
        // read back.
        settings.addProperty("enabled", false);
        settings.add("configuration", JsonParser.parseString(config(text)));
        HttpResponse<String> saved = s.send("PUT", "/api/settings/playback-watermark", settings.toString());
        assertEquals(200, saved.statusCode(), saved.body());
        String read = s.send("GET", "/api/settings/playback-watermark", null).body();
        assertTrue(read.contains(text), read);
    }

    @Test
    void rendersThePreview() throws Exception {
        // the preview frame is drawn by the codec pipeline (ffmpeg in the codec server's place) with the watermarks
        HttpResponse<byte[]> preview = StartedService.get().sendForBytes("POST", "/api/settings/watermark/preview", config("preview"));
        assertEquals(200, preview.statusCode(), new String(preview.body()));
        // A JPEG starts with the bytes FF D8, and masking with 0xff compares the signed bytes as
        // unsigned values.
        assertTrue(preview.body().length > 2 && (preview.body()[0] & 0xff) == 0xff && (preview.body()[1] & 0xff) == 0xd8);
    }
}
