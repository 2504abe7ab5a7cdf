package com.albenex.pss.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN, not the product: a plain HTTP stand-in for the evidence service that recordings are exported to (the
 * version 2 evidence mode of the vault settings), for the export tests. It answers the calls of the project's own
 * upload client (logic/ccvault's upload service with the evidence helper) in the form that client sends and reads:
 * a client-credentials token (POST /as/token.oauth2) for the one client it knows; with that token, an upload request
 * naming the files (name, size, SHA-256) answered with each file's chunk links, the chunks put to those links, and
 * the upload completed and verified against the SHA-256 of each file given on completion. It keeps the completed
 * files, and can refuse new uploads with a message.
 */
public final class EvidenceServiceStandIn extends HttpStandIn {

    private static final int CHUNK_SIZE = 32 * 1024;

    private final String clientId;
    private final String clientSecret;
    private final String token = UUID.randomUUID().toString();
    private volatile String refusal;
    /** upload id -> file name -> content */
    private final Map<String, Map<String, byte[]>> uploads = new ConcurrentHashMap<>();
    private final Map<String, byte[]> completed = new ConcurrentHashMap<>();

    public EvidenceServiceStandIn(String clientId, String clientSecret) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /** From now on upload requests are refused (403) with this message. */
    public void refuseUploads(String message) {
        refusal = message;
    }

    /** The content of the files of completed uploads, by name. */
    public Map<String, byte[]> completedFiles() {
        return completed;
    }

    @Override
    protected void handle(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (path.equals("/as/token.oauth2")) {
            Map<String, String> form = form(new String(body, StandardCharsets.UTF_8));
            if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))) {
                answer(exchange, 400, "{\"error\":\"invalid_client\",\"error_description\":\"Client authentication failed\"}");
            } else {
                answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
            }
            return;
        }
        String[] p = path.split("/");
        if (p.length == 5 && p[1].equals("chunks") && uploads.containsKey(p[2])) {
            // /chunks/{upload}/{file index}/{offset}: the link handed out for one chunk
            Map<String, byte[]> files = uploads.get(p[2]);
            byte[] content = files.values().toArray(new byte[0][])[Integer.parseInt(p[3])];
            System.arraycopy(body, 0, content, Integer.parseInt(p[4]), body.length);
            answer(exchange, 200, "{}");
            return;
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "{\"message\":\"Not authorised\"}");
            return;
        }
        if (p.length == 5 && p[2].equals("incidents") && p[4].equals("uploads")) {
            if (refusal != null) {
                answer(exchange, 403, "{\"message\":\"" + refusal + "\"}");
                return;
            }
            String id = UUID.randomUUID().toString();
            Map<String, byte[]> files = new java.util.LinkedHashMap<>();
            JsonArray links = new JsonArray();
            for (JsonElement f : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("files")) {
                String name = f.getAsJsonObject().get("name").getAsString();
                long size = f.getAsJsonObject().get("fileSize").getAsLong();
                JsonArray chunks = new JsonArray();
                for (long offset = 0; offset < size; offset += CHUNK_SIZE) {
                    JsonObject chunk = new JsonObject();
                    chunk.addProperty("index", chunks.size());
                    chunk.addProperty("offset", offset);
                    chunk.addProperty("size", Math.min(CHUNK_SIZE, size - offset));
                    chunk.addProperty("url", url() + "/chunks/" + id + "/" + files.size() + "/" + offset);
                    chunks.add(chunk);
                }
                JsonObject link = new JsonObject();
                link.addProperty("id", UUID.randomUUID().toString());
                link.addProperty("path", name);
                link.addProperty("name", name);
                link.add("chunks", chunks);
                links.add(link);
                files.put(name, new byte[(int) size]);
            }
            uploads.put(id, files);
            JsonObject answer = new JsonObject();
            answer.addProperty("uploadId", id);
            answer.add("files", links);
            answer(exchange, 200, answer.toString());
        } else if (p.length == 5 && p[2].equals("uploads") && uploads.containsKey(p[3])) {
            // complete or verify: each file named in the body must match its SHA-256
            Map<String, byte[]> files = uploads.get(p[3]);
            boolean match = true;
            for (JsonElement f : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonArray()) {
                byte[] content = files.get(f.getAsJsonObject().get("name").getAsString());
                match &= content != null && HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content))
                        .equals(f.getAsJsonObject().getAsJsonObject("checksum").get("sha256").getAsString());
            }
            if (p[4].equals("verify")) {
                answer(exchange, 200, "{\"verified\":" + match + "}");
            } else if (match) {
                completed.putAll(files);
                answer(exchange, 200, "{}");
            } else {
                answer(exchange, 400, "{\"message\":\"Checksum mismatch\"}");
            }
        } else {
            answer(exchange, 404, "{\"message\":\"Not found\"}");
        }
    }
}
