package com.albenex.pss.manager.webserver;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.net.http.HttpResponse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The web root (/*, PssWebRootServlet) and the web application's page (/app/*, PssWebServlet). */
class PssWebRootServletTest {

    @Test
    void rootSendsAVisitorToTheLoginPageAndTheAdministratorToTheApp() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<String> visitor = service.anonymous("GET", "/", null);
        assertEquals(302, visitor.statusCode(), visitor.body());
        String login = visitor.headers().firstValue("Location").orElse("");
        HttpResponse<String> admin = service.send("GET", "/", null);
        assertEquals(302, admin.statusCode(), admin.body());
        String app = admin.headers().firstValue("Location").orElse("");
        assertTrue(!login.isEmpty() && !app.isEmpty() && !login.equals(app), login + " / " + app);
    }

    @Test
    void appGivesTheIndexPageWithItsNonceTheLoginPageToAVisitorAndForwardsViewPathsToTheApi() throws Exception {
        StartedService service = StartedService.get();
        HttpResponse<String> index = service.send("GET", "/app/videos", null);
        assertEquals(200, index.statusCode(), index.body());
        assertTrue(index.body().contains("data-page=\"index\"") && !index.body().contains("CSP_NONCE_PLACEHOLDER"), index.body());
        HttpResponse<String> visitor = service.anonymous("GET", "/app/videos", null);
        assertTrue(visitor.body().contains("data-page=\"login\""), visitor.body());
        HttpResponse<String> help = service.send("GET", "/app/help/en/missing.html", null);
        HttpResponse<String> api = service.send("GET", "/api/locale/en/helpFile/view/missing.html", null);
        assertEquals(api.statusCode() + api.body(), help.statusCode() + help.body());
    }
}
