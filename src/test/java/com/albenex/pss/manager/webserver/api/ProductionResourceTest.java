package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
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
