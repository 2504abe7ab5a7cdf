package com.albenex.pss.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN, not the product: a plain HTTP stand-in for an evidence ingestion service (the Evidence.com export
 * profiles), for the export tests. It answers the calls of the project's own client (logic/evidencecom) in the form
 * that client sends and reads: a client-credentials token for the one client it knows, the agency's users by badge
 * number, then with that token evidence creation, a file attached to it, its blocks written (each checked against
 * the SHA-256 of its x-file-block header), the file and the evidence completed. It keeps the completed files, and
 * can refuse new files with a message.
 */
public final class EvidenceComStandIn extends HttpStandIn {

    private final String agency;
    private final String clientId;
    private final String user;
    private final String token = UUID.randomUUID().toString();
    private volatile String refusal;
    /** file id -> its name and its blocks by index */
    private final Map<String, Upload> files = new ConcurrentHashMap<>();
    private final Map<String, byte[]> completed = new ConcurrentHashMap<>();

    private static final class Upload {
        String name;
        final Map<Integer, byte[]> blocks = new TreeMap<>();
    }

    /**
     * @param user - the badge number of the agency's one user
     */
    public EvidenceComStandIn(String agency, String clientId, String user) throws Exception {
        this.agency = agency;
        this.clientId = clientId;
        this.user = user;
    }

    /** From now on new files are refused (403) with this message. */
    public void refuseFiles(String message) {
        refusal = message;
    }

    /** The content of the completed evidence files, by name. */
    public Map<String, byte[]> completedFiles() {
        return completed;
    }

    @Override
    protected void handle(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (path.equals("/api/oauth2/token")) {
            Map<String, String> fields = form(new String(body, StandardCharsets.UTF_8));
            if (!clientId.equals(fields.get("client_id")) || !"client_credentials".equals(fields.get("grant_type"))) {
                answer(exchange, 400, "{\"error\":\"invalid_client\",\"error_description\":\"Unknown client "
                        + fields.get("client_id") + "\"}");
            } else {
                answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3600}");
            }
            return;
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "{\"message\":\"Not authorised\"}");
            return;
        }
        if (path.equals("/api/v4/agencies/" + agency + "/users")) {
            String badge = form(exchange.getRequestURI().getRawQuery()).get("badgeNumber");
            answer(exchange, 200, user.equals(badge) ? "{\"data\":[{\"id\":\"user-" + user + "\",\"badgeNumber\":\"" + user + "\"}]}"
                    : "{\"data\":[]}");
            return;
        }
        String prefix = "/api/v2/ingestion/agency/" + agency + "/";
        String[] p = path.startsWith(prefix) ? path.substring(prefix.length()).split("/") : new String[0];
        if (p.length == 1 && p[0].equals("create-evidence")) {
            answer(exchange, 200, "{\"id\":\"" + UUID.randomUUID() + "\"}");
        } else if (p.length == 3 && p[2].equals("attach-file")) {
            if (refusal != null) {
                answer(exchange, 403, "{\"message\":\"" + refusal + "\"}");
                return;
            }
            Upload upload = new Upload();
            upload.name = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("name").getAsString();
            String id = UUID.randomUUID().toString();
            files.put(id, upload);
            answer(exchange, 200, "{\"id\":\"" + id + "\"}");
        } else if (p.length == 5 && p[4].equals("write-block") && files.containsKey(p[3])) {
            JsonObject block = JsonParser.parseString(new String(Base64.getDecoder().decode(
                    exchange.getRequestHeaders().getFirst("x-file-block")), StandardCharsets.UTF_8)).getAsJsonObject();
            String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body));
            if (block.get("length").getAsInt() != body.length || !block.get("hash").getAsString().equalsIgnoreCase(hash)) {
                answer(exchange, 400, "{\"message\":\"Block does not match its hash\"}");
                return;
            }
            Upload upload = files.get(p[3]);
            synchronized (upload) {
                upload.blocks.put(block.get("index").getAsInt(), body);
            }
            answer(exchange, 200, "{}");
        } else if (p.length == 5 && p[4].equals("complete-file") && files.containsKey(p[3])) {
            Upload upload = files.get(p[3]);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            synchronized (upload) {
                for (byte[] block : upload.blocks.values()) {
                    content.write(block);
                }
            }
            completed.put(upload.name, content.toByteArray());
            answer(exchange, 200, "{\"id\":\"" + p[3] + "\"}");
        } else if (p.length == 3 && p[2].equals("complete-evidence")) {
            answer(exchange, 200, "{\"id\":\"" + p[1] + "\"}");
        } else {
            answer(exchange, 404, "{\"message\":\"Not found\"}");
        }
    }
}
