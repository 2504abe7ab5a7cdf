package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import com.albenex.pss.testsupport.StartedSite;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The agent side of the device API, as a camera agent talks to the started service: on its device port, an
 * API key of the camera_agent role (made with ManageApiKeys) sent over HTTP Digest, with the agent's own cookies; or
 * so to the started site ({@link #atSite}).
 */
public final class TestAgent {

    /** The listen address with the DEVICE function: the default device port (the web port serves WEB only). */
    static final String DEVICE_BASE = StartedService.BASE.replace(":9080", ":9081");

    private static final Pattern NONCE = Pattern.compile("nonce=\"([^\"]+)\"");

    /** Runs a tool (a main class with its arguments) against the server's configuration; returns its output. */
    interface Tool {
        String run(String mainClass, String... arguments) throws Exception;
    }

    private final String deviceBase;
    private final Callable<Connection> database;
    final String key = "ag" + UUID.randomUUID().toString().replace("-", "").substring(0, 14);
    final String secret = "s" + UUID.randomUUID();
    final String agentId = "agent-" + UUID.randomUUID();
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1)
            .cookieHandler(new CookieManager()).build();
    private String nonce;

    TestAgent(StartedService service) throws Exception {
        this(DEVICE_BASE, service::runTool, service::database);
    }

    /** An agent of the started site, on its device port. */
    public static TestAgent atSite(StartedSite site) throws Exception {
        return new TestAgent(StartedSite.BASE.replace(":9180", ":9181"), site::runTool, site::database);
    }

    /** An agent of the server whose device port, tools and database are given. */
    TestAgent(String deviceBase, Tool tool, Callable<Connection> database) throws Exception {
        this.deviceBase = deviceBase;
        this.database = database;
        String added = tool.run("com.albenex.pss.manager.db.ManageApiKeys", "add", key, "camera_agent", key, secret);
        if (!added.contains(key)) {
            throw new IllegalStateException(added);
        }
    }

    HttpResponse<String> send(String method, String path, String json) throws Exception {
        return send(method, path, json == null ? null : json.getBytes(StandardCharsets.UTF_8), json != null);
    }

    /** Sends the bytes (a pushed element's content). */
    HttpResponse<String> sendBytes(String method, String path, byte[] body) throws Exception {
        return send(method, path, body, false);
    }

    private HttpResponse<String> send(String method, String path, byte[] json, boolean isJson) throws Exception {
        if (nonce == null) {
            // a Digest header the server cannot accept brings its challenge with a nonce
            HttpResponse<String> challenge = client.send(request(method, path, json, isJson, "Digest username=\"" + key + "\"").build(),
                    HttpResponse.BodyHandlers.ofString());
            Matcher m = NONCE.matcher(challenge.headers().firstValue("WWW-Authenticate").orElse(""));
            if (!m.find()) {
                return challenge;
            }
            nonce = m.group(1);
        }
        String uri = URI.create(deviceBase + path).getRawPath();
        String ha1 = md5(key + ":API Login:" + secret);
        String ha2 = md5(method + ":" + uri);
        String response = md5(ha1 + ":" + nonce + ":00000001:c0ffee:auth:" + ha2);
        String auth = "Digest username=\"" + key + "\", realm=\"API Login\", nonce=\"" + nonce + "\", uri=\"" + uri
                + "\", qop=auth, nc=00000001, cnonce=\"c0ffee\", response=\"" + response + "\"";
        return client.send(request(method, path, json, isJson, auth).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Registers this agent (with the capabilities given) and reports one connected camera on USB; returns the camera's
     * DID once it is stored.
     */
    public String registerWithCamera(String... capabilities) throws Exception {
        String did = "00:c0:d4:aa:" + UUID.randomUUID().toString().substring(0, 8).replaceAll("(..)(..)(..)(..)", "$1:$2:$3:$4");
        return registerWithCameraAt(did, "S" + did.replace(":", ""), "{\"usb\":{}}", capabilities);
    }

    /**
     * Registers this agent (with the capabilities given) and reports the camera (its DID and serial) connected at the
     * location (its JSON); returns the DID once the camera is stored with its serial.
     */
    String registerWithCameraAt(String did, String serial, String location, String... capabilities) throws Exception {
        HttpResponse<String> registered = send("POST", "/api/external/register", "{\"agentId\":\"" + agentId
                + "\",\"agentType\":\"devagent\",\"agentCapabilities\":" + new Gson().toJson(capabilities) + "}");
        if (registered.statusCode() != 200) {
            throw new IllegalStateException("register: " + registered.statusCode() + " " + registered.body());
        }
        HttpResponse<String> status = send("POST", "/api/external/status",
                "{\"agentId\":\"" + agentId + "\",\"sequenceNumber\":1,\"deviceStatuses\":[{\"did\":\"" + did
                        + "\",\"type\":\"pss4\",\"status\":\"CONNECTED\",\"location\":" + location + ","
                        + "\"hardware\":{\"did\":\"" + did + "\",\"serial\":\"" + serial + "\"}}]}");
        if (status.statusCode() / 100 != 2) {
            throw new IllegalStateException("status: " + status.statusCode() + " " + status.body());
        }
        // the status is applied after the answer (its location before its serial): wait until the serial is stored
        for (int i = 0; i < 40; i++) {
            try (Connection c = database.call();
                 PreparedStatement st = c.prepareStatement("select 1 from device where long_id = ? and serial_number = ?")) {
                st.setString(1, did);
                st.setString(2, serial);
                try (ResultSet rs = st.executeQuery()) {
                    if (rs.next()) {
                        return did;
                    }
                }
            }
            Thread.sleep(500);
        }
        throw new IllegalStateException("no device row for " + did);
    }

    /**
     * Opens the agent's command feed as an agent does: the web socket feed of its HTTP session (made by register) on
     * the device port; returns the feed id of its first message.
     */
    String openFeed() throws Exception {
        CompletableFuture<String> first = new CompletableFuture<>();
        client.newWebSocketBuilder().buildAsync(URI.create(deviceBase.replace("http:", "ws:") + "/api-ws-feeds/"), new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
                first.complete(data.toString());
                return WebSocket.Listener.super.onText(socket, data, last);
            }
        }).get(10, TimeUnit.SECONDS);
        return JsonParser.parseString(first.get(10, TimeUnit.SECONDS)).getAsJsonObject().getAsJsonObject("response").get("feedId").getAsString();
    }

    private HttpRequest.Builder request(String method, String path, byte[] body, boolean isJson, String auth) {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(deviceBase + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        if (isJson) {
            builder.header("Content-Type", "application/json");
        }
        if (auth != null) {
            builder.header("Authorization", auth);
        }
        return builder;
    }

    private static String md5(String s) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
