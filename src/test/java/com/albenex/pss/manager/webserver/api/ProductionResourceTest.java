package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.device.SerialNumberUtil;
import com.albenex.pss.testsupport.StartedProductionServer;
import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The endpoints that only machines use (factory station, USB transfer agent, devices fetching connection
 * info, live view player), up to the machine or set-up that can't be had here.
 */
class ProductionResourceTest {

    /** ProductionResource is offered only in production mode; this server is not in it. */
    @Test
    void productionApiAbsentOutsideProductionMode() throws Exception {
        assertEquals(404, StartedService.get().send("POST", "/api/production/check-serial", "{\"serial\":\"X1\"}").statusCode());
    }

    /**
     * The factory station's jobs on a server in production mode: mkpss2eeprom (its stand-in) makes a camera's EEPROM
     * image, whose device is stored; check-serial finds the camera an agent reports docked with that serial; a video
     * is imported for it.
     */
    @Test
    void productionStationJobs() throws Exception {
        StartedProductionServer station = StartedProductionServer.get();
        HttpResponse<String> image = station.send("POST", "/api/production/create-eeprom", "{\"serialNumber2\":\"0a1b2c\",\"versionMax\":3}");
        assertEquals(200, image.statusCode(), image.body());
        assertTrue(image.body().contains("versionMax=3") && image.body().contains("0a1b2c"), image.body());
        String did = SerialNumberUtil.getAlbenexDidFromSerialNumber("0a1b2c");
        // a second request for the serial finds the device made by the first
        assertEquals(200, station.send("POST", "/api/production/create-eeprom", "{\"serialNumber\":\"0a1b2c\"}").statusCode());
        assertEquals(1L, station.query("select count(*) from device where long_id = ?", did));

        new TestAgent(StartedProductionServer.DEVICE_BASE, station::runTool, station::database)
                .registerWithCameraAt(did, "0a1b2c", "{\"dockController\":{\"did\":\"00:c0:d4:d0:00:01\"},\"docked\":true}");
        HttpResponse<String> check = station.send("POST", "/api/production/check-serial",
                "{\"serial\":\"0a1b2c\",\"dockControllerId\":\"00:c0:d4:d0:00:01\",\"operator\":\"admin\"}");
        assertEquals("{\"found\":true}", check.body());

        HttpResponse<String> imported = station.send(station.request("POST", "/api/production/import?deviceId=" + did + "&filename=prod1.mp4", null)
                .header("Content-Type", "application/octet-stream").POST(HttpRequest.BodyPublishers
                        .ofByteArray(ProductionResourceTest.class.getResourceAsStream("tiny.mp4").readAllBytes())));
        assertEquals(204, imported.statusCode(), imported.body());
        assertEquals(true, station.query("select content_okay from video_file where name = ?", "prod1.mp4"));
    }

    /** UsbTransferAgentResource refuses an agent without the registration access code. */
    @Test
    void usbTransferAgentNeedsAccessCode() throws Exception {
        assertEquals(403, StartedService.get().anonymous("POST", "/api/usb-transfer-agent/register", "{\"csr\":\"x\"}").statusCode());
    }

    /** ConnectionInfoResource: once a VM certificate authority exists, the connection info names this server's address. */
    @Test
    void connectionInfoIsSignedOnceACertificateAuthorityExists() throws Exception {
        StartedService s = StartedService.get();
        assertEquals(200, s.send("POST", "/api/settings/certificates/vma/", "{\"subject\":{\"commonName\":\"VMA CA "
                + System.nanoTime() + "\",\"org\":\"Test Org\"},\"expiryDate\":\""
                + java.time.Instant.now().plus(java.time.Duration.ofDays(400)) + "\"}").statusCode());
        HttpResponse<String> info = s.anonymous("GET", "/api/connection-info", null);
        assertEquals(200, info.statusCode(), info.body());
        assertTrue(info.body().contains("http://127.0.0.1:9080"), info.body());
    }

    /** LiveViewServlet: a live view socket for a device is refused without a visit allowed to watch it. */
    @Test
    void liveViewRefusedWithoutVisit() throws Exception {
        StartedService.get();
        String uri = StartedService.BASE.replace("http", "ws") + "/liveView/device/00%3Ac0%3Ad4%3A00%3A00%3A01/x/video";
        assertThrows(CompletionException.class, () -> HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(uri), new WebSocket.Listener() { }).join());
    }
}
