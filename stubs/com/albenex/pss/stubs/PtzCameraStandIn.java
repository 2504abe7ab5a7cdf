package com.albenex.pss.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN, not the product: a plain HTTP stand-in for a PTZ camera's HTTP control interface, for tests of the PTZ
 * harnesses (ivr/input/ptz). It answers the requests the project's own controllers make, in the form their code sends
 * and reads: the Axis CGI (/axis-cgi/com/ptz.cgi: continuous pan/tilt and zoom moves, the preset query, going to a
 * server preset; /axis-cgi/com/ptzconfig.cgi: adding and removing a server preset by name) and the dash camera's
 * /goform/app/FwPtzCtr command. Requests need the Basic login given at start (401 otherwise). The camera's presets
 * are those given at start plus those added; every request is recorded (path?query, decoded) in order.
 */
public final class PtzCameraStandIn implements AutoCloseable {

    private final HttpServer server;
    private final String authorization;
    private final List<String> presets;
    private final List<String> requests = new ArrayList<>();

    public PtzCameraStandIn(String user, String password, String... presets) throws IOException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.US_ASCII));
        this.presets = new ArrayList<>(Arrays.asList(presets));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/axis-cgi/com/ptz.cgi", exchange -> handle(exchange, this::ptz));
        server.createContext("/axis-cgi/com/ptzconfig.cgi", exchange -> handle(exchange, this::ptzConfig));
        server.createContext("/goform/app/FwPtzCtr", exchange -> handle(exchange, query -> query.containsKey("PtzCode") ? "" : null));
        server.start();
    }

    /** The camera's base URI, e.g. http://127.0.0.1:PORT/ */
    public String uri() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The requests seen so far, as path?query with the query decoded. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized List<String> presets() {
        return new ArrayList<>(presets);
    }

    private String ptz(Map<String, String> query) {
        if (query.containsKey("continuouspantiltmove") || query.containsKey("continuouszoommove")) {
            return "";
        } else if ("presetposcam".equals(query.get("query"))) {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < presets.size(); i++) {
                body.append("presetposno").append(i + 1).append('=').append(presets.get(i)).append("\r\n");
            }
            return body.toString();
        } else if (query.containsKey("gotoserverpresetname")) {
            return presets.contains(query.get("gotoserverpresetname")) ? "" : null;
        }
        return null;
    }

    private String ptzConfig(Map<String, String> query) {
        if (query.containsKey("setserverpresetname")) {
            presets.remove(query.get("setserverpresetname"));
            presets.add(query.get("setserverpresetname"));
            return "";
        } else if (query.containsKey("removeserverpresetname")) {
            return presets.remove(query.get("removeserverpresetname")) ? "" : null;
        }
        return null;
    }

    private interface Answer {
        /** The body of a 200 answer ("" for none), or null for a 400. */
        String answer(Map<String, String> query);
    }

    private void handle(HttpExchange exchange, Answer answer) throws IOException {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String body;
        synchronized (this) {
            requests.add(exchange.getRequestURI().getPath() + "?" + (rawQuery == null ? "" : URLDecoder.decode(rawQuery, StandardCharsets.UTF_8)));
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"camera\"");
                exchange.sendResponseHeaders(401, -1);
                exchange.close();
                return;
            }
            body = answer.answer(query);
        }
        if (body == null) {
            exchange.sendResponseHeaders(400, -1);
        } else if (body.isEmpty()) {
            exchange.sendResponseHeaders(204, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
