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
}
