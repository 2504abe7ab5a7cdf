/*
 * Tests the anonymous temporary link servlet on the shared started service. The password-form test
 * inserts a link row straight into the database, visits the link with a client that keeps cookies
 * and reads the session state the visit left. The other two check the answer for a 30-character
 * link and for an unknown incident link.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import org.junit.jupiter.api.Test;

import java.net.CookieManager;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Temporary access links (/access/*, /incident/*, /custom/*, /download/*): a valid password-reset link opens the
 * client's password form for an anonymous visitor; a login-by-email link (30 characters) gets the landing page; an
 * unknown link is sent to the expired-link page.
 */
class PssWebAnonymousAccessServletTest {

    @Test
    void opensThePasswordFormOfAValidLink() throws Exception {
        StartedService s = StartedService.get();
        // Padded with letters and cut to 32 characters, a unique path whose length differs from
        // the 30-character login-by-email form.
        String path = ("pw" + System.nanoTime() + "abcdefghijklmnopqrstuvwxyz").substring(0, 32);
        long id;
        // The new id is the current maximum plus 1000, or 1000 in an empty table, and the row
        // belongs to the administrator; returning id gives it back for the check below.
        try (Connection db = s.database();
             PreparedStatement insert = db.prepareStatement("insert into temporary_access_url (id, version, expiry_date, flags, "
                     + "recipient_email, title, type, url_path, user_id) select coalesce(max(t.id), 0) + 1000, 0, ?, 0, ?, '', 3, ?, "
                     + "(select id from pss_user where username = ?) from temporary_access_url t returning id")) {
            // 3,600,000 ms is one hour, so the link is still valid during the test.
            insert.setTimestamp(1, new Timestamp(System.currentTimeMillis() + 3_600_000));
            insert.setString(2, "reset@example.com");
            insert.setString(3, path);
            insert.setString(4, StartedService.ADMIN);
            var rs = insert.executeQuery();
            rs.next();
            id = rs.getLong(1);
        }
        // The CookieManager keeps the session cookie set by the link visit, so the state request
        // below runs in that same session.
        HttpClient visitor = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        visitor.send(s.request("GET", "/access/" + path, null).build(), HttpResponse.BodyHandlers.discarding());
        HttpResponse<String> state = visitor.send(s.request("GET", "/api/state/current", null).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, state.statusCode(), state.body());
        // The session state must name the password update route for this link's id.
        assertTrue(state.body().contains("/app/anon/password-update/" + id), state.body());
    }

    @Test
    void servesTheLoginByEmailLandingPage() throws Exception {
        HttpResponse<String> page = StartedService.get().anonymous("GET", "/access/" + "e".repeat(30), null);
        assertEquals(200, page.statusCode(), page.body());
        // The landing page must forbid being shown in a frame.
        assertEquals("DENY", page.headers().firstValue("X-Frame-Options").orElse(""), page.headers().toString());
    }

    @Test
    void sendsAnUnknownLinkToTheExpiredPage() throws Exception {
        HttpResponse<String> answer = StartedService.get().anonymous("GET", "/incident/no-such-link-0123456789", null);
        // An unknown link is redirected with 302 to the link-expired page.
        assertEquals(302, answer.statusCode(), answer.body());
        assertTrue(answer.headers().firstValue("Location").orElse("").contains("link-expired"), answer.headers().toString());
    }
}
