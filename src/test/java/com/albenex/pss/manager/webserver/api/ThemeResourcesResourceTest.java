/*
 * Exercises the theme-file flow on the shared started service. In the first test an attachment is
 * announced with its name and size, its bytes are sent to the upload servlet, and it is bound to
 * the login_logo type. The bytes are then fetched back exactly from /app-theme before the binding
 * is cleared. In the second test a one-chunk upload is announced with the data's SHA-256, and its
 * single chunk is sent with an MD5 header. Each request uses the id or chunk ids returned by the
 * one before, so the order of calls is fixed.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.MessageDigest;
import java.util.HexFormat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The theme files (/api/theme-resources): a logo is uploaded as an attachment, put in place by type, served under
 * /app-theme (through the static servlet of /app-theme-raw, with its security header) and reset again; a file can be
 * uploaded in chunks (/api-upload/chunk/...), which are joined into the attachment.
 */
class ThemeResourcesResourceTest {

    @Test
    void logoIsUploadedServedAndReset() throws Exception {
        StartedService service = StartedService.get();
        // A 4x3 image with one coloured pixel, encoded as PNG. The size of its bytes is what the
        // announcement declares, and the same bytes are later compared with what /app-theme
        // serves.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        image.setRGB(1, 1, 0xff8800);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", png);

        HttpResponse<String> created = service.send("POST", "/api/theme-resources/create-attachment",
                "{\"fileName\":\"logo.png\",\"size\":" + png.size() + "}");
        assertEquals(200, created.statusCode(), created.body());
        // The id from the create response names the attachment both in the upload path and in the
        // body that binds it to a type.
        long id = JsonParser.parseString(created.body()).getAsJsonObject().get("id").getAsLong();
        // The request is built through service.request so that the PUT can carry the raw PNG bytes
        // as its body.
        HttpResponse<String> uploaded = service.send(service.request("PUT", "/api-upload/theme-resource-attachment/" + id, null)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(png.toByteArray())));
        assertEquals(200, uploaded.statusCode(), uploaded.body());

        HttpResponse<String> set = service.send("PUT", "/api/theme-resources/login_logo", "{\"id\":" + id + "}");
        assertEquals(200, set.statusCode(), set.body());
        assertTrue(service.send("GET", "/api/theme-resources", null).body().contains("login_logo"));

        // sendForBytes keeps the body as bytes, so the comparison with the uploaded PNG is exact.
        HttpResponse<byte[]> served = service.sendForBytes("GET", "/app-theme/login_logo", null);
        assertEquals(200, served.statusCode());
        assertArrayEquals(png.toByteArray(), served.body());
        assertEquals("image/png", served.headers().firstValue("Content-Type").orElse(""));
        assertEquals("nosniff", served.headers().firstValue("X-Content-Type-Options").orElse(""), served.headers().toString());

        // Resetting answers 204. Afterwards the listing no longer names the type, and binding to
        // an unknown type name is 404 even with a real attachment id.
        assertEquals(204, service.send("DELETE", "/api/theme-resources/login_logo", null).statusCode());
        assertTrue(!service.send("GET", "/api/theme-resources", null).body().contains("login_logo"));
        assertEquals(404, service.send("PUT", "/api/theme-resources/no_such_type", "{\"id\":" + id + "}").statusCode());
    }

    @Test
    void fileUploadedInChunksIsJoined() throws Exception {
        StartedService service = StartedService.get();
        byte[] data = "a theme file sent in chunks".getBytes();
        // chunkSha256 is the lower-case hex SHA-256 of all 27 bytes of the data.
        HttpResponse<String> created = service.send("POST", "/api/theme-resources/create-attachment", "{\"fileName\":\"c.css\",\"size\":"
                + data.length + ",\"chunked\":true,\"chunkSha256\":\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)) + "\"}");
        assertEquals(200, created.statusCode(), created.body());
        JsonObject upload = JsonParser.parseString(created.body()).getAsJsonObject();
        JsonObject info = upload.getAsJsonObject("chunkInfo");
        // The chunk path joins chunkInfo.fileId, the first chunk's chunkId and the attachment id.
        // Only chunk 0 is sent, so the test relies on all 27 bytes fitting in one chunk.
        HttpResponse<String> chunk = service.send(service.request("PUT", "/api-upload/chunk/" + info.get("fileId").getAsString() + "/"
                        + info.getAsJsonArray("chunks").get(0).getAsJsonObject().get("chunkId").getAsString() + "/attachment/" + upload.get("id").getAsString(), null)
                .header("Content-MD5", HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)))
                .PUT(HttpRequest.BodyPublishers.ofByteArray(data)));
        // The check that follows sends the whole file again the plain way and expects 409.
        assertEquals(200, chunk.statusCode(), chunk.body());
        // the joined attachment is uploaded
        assertEquals(409, service.send(service.request("PUT", "/api-upload/theme-resource-attachment/" + upload.get("id").getAsString(), null)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(data))).statusCode());
    }
}
