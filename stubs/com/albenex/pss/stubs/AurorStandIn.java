package com.albenex.pss.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN, not the product: a plain HTTP stand-in for Auror (its token service, its API and the blob storage its
 * upload addresses point to), for the export tests. It answers the calls of the project's own client (logic/auror)
 * in the form that client sends and reads: a client-credentials token for the one client it knows; with that token
 * and the subscription key, a draft event made (with a new id, at the site asked for), a file added to an event
 * (answered with the address to upload its content to); and the content put to that address as a block blob. It
 * keeps the uploaded files by name, and the site of each event.
 */
public final class AurorStandIn extends HttpStandIn {

    private final String clientId;
    private final String subscriptionKey;
    private final String token = UUID.randomUUID().toString();
    private final Map<String, String> eventSites = new ConcurrentHashMap<>();
    private final Map<String, byte[]> blobs = new ConcurrentHashMap<>();

    public AurorStandIn(String clientId, String subscriptionKey) throws Exception {
        this.clientId = clientId;
        this.subscriptionKey = subscriptionKey;
    }

    /** The files uploaded to the events, by name. */
    public Map<String, byte[]> uploadedFiles() {
        return blobs;
    }

    @Override
    protected void handle(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (path.equals("/oauth/token")) {
            Map<String, String> fields = form(new String(body, StandardCharsets.UTF_8));
            if (!clientId.equals(fields.get("client_id"))) {
                answer(exchange, 400, "{\"message\":\"Client " + fields.get("client_id") + " is not authorised\"}");
            } else {
                answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
            }
            return;
        }
        if (path.startsWith("/blobstore/") && exchange.getRequestMethod().equals("PUT")) {
            // /blobstore/{event}/{file}: the event's container, as the upload address names it
            String[] p = path.split("/", 4);
            if (!eventSites.containsKey(p[2]) || !"BlockBlob".equals(exchange.getRequestHeaders().getFirst("x-ms-blob-type"))) {
                answer(exchange, 404, null);
                return;
            }
            blobs.put(URLDecoder.decode(p[3], StandardCharsets.UTF_8), body);
            exchange.getResponseHeaders().add("ETag", "\"" + UUID.randomUUID() + "\"");
            exchange.getResponseHeaders().add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()));
            exchange.getResponseHeaders().add("x-ms-request-server-encrypted", "false");
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
            return;
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                || !subscriptionKey.equals(exchange.getRequestHeaders().getFirst("subscription-key"))) {
            answer(exchange, 401, "{\"message\":\"Not authorised\"}");
            return;
        }
        String[] p = path.split("/");
        JsonObject request = body.length == 0 ? new JsonObject() : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (path.equals("/v1/Event") && exchange.getRequestMethod().equals("POST")) {
            String id = UUID.randomUUID().toString();
            String site = request.has("siteId") && !request.get("siteId").isJsonNull() ? request.get("siteId").getAsString() : "";
            eventSites.put(id, site);
            JsonObject event = new JsonObject();
            event.addProperty("id", id);
            event.addProperty("siteId", site);
            answer(exchange, 201, event.toString());
        } else if (p.length == 5 && p[2].equals("Event") && p[4].equals("evidence") && eventSites.containsKey(p[3])) {
            String name = request.get("fileName").getAsString();
            request.addProperty("uploadUrl", url() + "/blobstore/" + p[3] + "/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
            answer(exchange, 201, request.toString());
        } else {
            answer(exchange, 404, "{\"message\":\"Not found\"}");
        }
    }
}
