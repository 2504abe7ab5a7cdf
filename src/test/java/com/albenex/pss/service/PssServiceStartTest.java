package com.albenex.pss.service;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server's start (PssService, as its own process, from the installed layout) against the local PostgreSQL:
 * a new database gets its schema and first rows, the logic initialises, the web API answers (asking for a
 * login), manage-service makes the first administrator, the administrator logs in, and ManageApiKeys makes an
 * API key.
 */
class PssServiceStartTest {

    @Test
    void startsOnANewDatabaseAndServesTheApi() throws Exception {
        StartedService service = StartedService.get();
        assertEquals(401, service.statusBeforeLogin, "see " + service.log());
        assertTrue(service.bootstrapOutput.contains("administrator admin created"), service.bootstrapOutput);
        assertTrue(service.loginBody != null && service.loginBody.contains("\"success\":true"), service.loginBody);

        // the ManageApiKeys tool makes an API key in the same database and lists it
        String added = service.runTool("com.albenex.pss.manager.db.ManageApiKeys", "add", "monitor1", "api_monitoring");
        assertTrue(added.contains("Secret: "), added);
        String listed = service.runTool("com.albenex.pss.manager.db.ManageApiKeys", "list");
        assertTrue(listed.contains("API_MONITORING") && listed.contains("monitor1"), listed);
    }

    /**
     * The setup (manage-service -bootstrap) leaves the device port open: its change of the listen addresses reopens
     * none of them, so cameras reach the agent API on 9081 without a restart.
     */
    @Test
    void devicePortServesAfterTheSetup() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<Void> device = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:9081/api/external/healthCheck")).build(), HttpResponse.BodyHandlers.discarding());
        assertEquals(204, device.statusCode());
        assertFalse(Files.readString(service.log()).contains("Cannot open listen address"), "see " + service.log());
    }
}
