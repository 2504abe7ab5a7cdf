/*
 * Exercises the event feeds of a running service over HTTP long polling and over a WebSocket. Each
 * test first gets a feed id, subscribes resources to that id, and then reads the first event,
 * whose data is keyed by subscription id. The long-polling tests poll the numbered event URL, so
 * sequence 1 fetches the first event. The WebSocket test must read the feed id from the server's
 * CREATE_RESPONSE message before it can subscribe anything to that feed.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The event feeds: a long-polling feed (/api/feeds, polled at /api-feeds/{id}/events/{n}) and a WebSocket feed (/api-ws-feeds)
 * deliver what the subscribe endpoints of the warnings and notifications resources add to them.
 */
class FeedsResourceTest {

    /**
     * Fails with the response body as the message when the status is not 200, so a failed call
     * shows the server's answer instead of a parse error.
     */
    private static JsonObject json(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    @Test
    void longPollingFeedDeliversWarningAndNotificationCounts() throws Exception {
        StartedService service = StartedService.get();
        String feedId = json(service.send("POST", "/api/feeds", null)).get("feedId").getAsString();
        // Both subscribe calls reuse this body, so the warning-count and notification-count
        // subscriptions land in the same feed.
        String subscribe = "{\"feedId\":\"" + feedId + "\"}";
        long warnings = json(service.send("POST", "/api/warnings/count/subscribe", subscribe)).get("subscriptionId").getAsLong();
        long notifications = json(service.send("POST", "/api/notifications/count/subscribe", subscribe)).get("subscriptionId").getAsLong();

        // The data object maps each subscription id, as a string, to that subscription's payload,
        // which is why the lookups below use Long.toString on the ids returned by subscribe.
        JsonObject events = json(service.send("GET", "/api-feeds/" + feedId + "/events/1", null)).getAsJsonObject("data");
        assertEquals(0, events.getAsJsonObject(Long.toString(warnings)).get("appWarningCount").getAsInt(), events.toString());
        assertTrue(events.getAsJsonObject(Long.toString(notifications)).has("notificationStatus"), events.toString());

        assertEquals(200, service.send("GET", "/api/warnings", null).statusCode());
        // Marking id 999999 as read still answers 204; the test checks only the status, not
        // whether such a warning exists.
        assertEquals(204, service.send("POST", "/api/warnings/999999/read", null).statusCode());
        assertEquals(204, service.send("POST", "/api/notifications/clear-notification", "{\"type\":\"SHARED_VIDEO\"}").statusCode());
        // Unsubscribe takes a JSON array of subscription ids, here only the warnings one, for
        // example "[5]".
        assertEquals(204, service.send("POST", "/api/feeds/" + feedId + "/unsubscribe", "[" + warnings + "]").statusCode());
        assertEquals(204, service.send("DELETE", "/api/feeds/" + feedId, null).statusCode());
        // Once the feed is deleted, polling it answers 410 rather than 404, and the same URL
        // without a logged-in session answers 401.
        assertEquals(410, service.send("GET", "/api-feeds/" + feedId + "/events/2", null).statusCode());
        assertEquals(401, service.anonymous("GET", "/api-feeds/" + feedId + "/events/2", null).statusCode());
    }

    @Test
    void longPollingFeedDeliversTheVideoList() throws Exception {
        StartedService service = StartedService.get();
        // System.nanoTime() in the file name keeps repeated imports into the shared service
        // distinct, and createDeviceIfMissing lets the import make the device.
        long videoId = json(service.send("POST", "/api/videos/import", "{\"deviceName\":\"feed-camera\",\"createDeviceIfMissing\":true,"
                + "\"fileName\":\"PSS-feed-" + System.nanoTime() + ".mp4\"}")).get("id").getAsLong();
        // The import returns only a video record, so the bytes of the tiny.mp4 resource next to
        // this class are then PUT to the upload URL; request() builds the call so that a binary
        // body can be attached before send().
        assertEquals(200, service.send(service.request("PUT", "/api-upload/video/" + videoId, null).PUT(HttpRequest.BodyPublishers
                .ofByteArray(FeedsResourceTest.class.getResourceAsStream("tiny.mp4").readAllBytes()))).statusCode());
        String feedId = json(service.send("POST", "/api/feeds", null)).get("feedId").getAsString();
        long videos = json(service.send("POST", "/api/videos/subscribe", "{\"feedId\":\"" + feedId + "\",\"limit\":1000}"))
                .get("subscriptionId").getAsLong();
        // the first event lists the videos, built in the query's database context
        JsonObject events = json(service.send("GET", "/api-feeds/" + feedId + "/events/1", null)).getAsJsonObject("data");
        // The search includes the trailing comma after the id, so that for example id 12 does not
        // match a listed id of 123.
        assertTrue(events.has(Long.toString(videos)) && events.getAsJsonObject(Long.toString(videos)).toString().contains("\"id\":" + videoId + ","),
                events.toString());
    }

    @Test
    void webSocketFeedDeliversASubscription() throws Exception {
        // The session supplies its own HttpClient and login cookie; the cookie is sent as a header
        // in the handshake so the socket is opened as that logged-in session.
        SettingsTestSession session = new SettingsTestSession();
        LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
        WebSocket socket = session.client.newWebSocketBuilder()
                .header("Cookie", "JSESSIONID=" + session.cookie("JSESSIONID"))
                .buildAsync(URI.create(StartedService.BASE.replace("http", "ws") + "/api-ws-feeds/"), new WebSocket.Listener() {
                    // A text message may arrive in several frames, so the parts are collected
                    // until last is true, then the whole message is queued and the builder cleared
                    // for the next one.
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            messages.add(text.toString());
                            text.setLength(0);
                        }
                        // With the JDK WebSocket each further message must be requested; without
                        // this call the listener would receive nothing after the first frame.
                        webSocket.request(1);
                        return CompletableFuture.completedFuture(null);
                    }
                }).get(10, TimeUnit.SECONDS);
        try {
            // The server sends CREATE_RESPONSE with the new feed id by itself once the socket
            // opens; poll returns null after 10 seconds, which assertNotNull turns into a failure.
            String created = messages.poll(10, TimeUnit.SECONDS);
            assertNotNull(created);
            JsonObject createResponse = JsonParser.parseString(created).getAsJsonObject();
            assertEquals("CREATE_RESPONSE", createResponse.get("type").getAsString(), created);
            String feedId = createResponse.getAsJsonObject("response").get("feedId").getAsString();

            // Subscribing over plain HTTP with the socket's feed id should push an EVENT_DATA
            // message carrying the warning count onto the socket.
            json(session.send("POST", "/api/warnings/count/subscribe", "{\"feedId\":\"" + feedId + "\"}"));
            String event = messages.poll(10, TimeUnit.SECONDS);
            assertNotNull(event);
            assertTrue(event.contains("\"EVENT_DATA\"") && event.contains("appWarningCount"), event);
        } finally {
            // abort closes the socket at once, and the finally block makes that happen even when
            // an assertion fails.
            socket.abort();
        }
    }
}
