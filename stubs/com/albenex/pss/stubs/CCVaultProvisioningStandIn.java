package com.albenex.pss.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN, not the product: a plain HTTP stand-in for a CC Vault's device provisioning and uploads, for tests of
 * the CCVaultManager tool and the vault export upload. It answers the requests of the project's own vault client
 * (logic/ccvault) in the form that client reads and writes: GET /config gives the device configuration (certificate
 * request URL and names, identity and vault URLs, all on this stand-in), POST /csr signs the device's certificate
 * requests with a CA key made at start, POST /as/authorization.oauth2 hands out an access token (in the Location
 * fragment), and under /vault/ (token required) an upload request is answered from the file its manifest names (its
 * size cut into chunks to PUT to /vault/chunks/...), the chunks are kept, and complete/verify answer whether the kept
 * bytes match the manifest's size and SHA-256. In the version 2 (server) mode a client known by its id and secret
 * gets a token from POST /as/token.oauth2 (client credentials), and its upload request names the file (name, size,
 * SHA-256) instead of a signed manifest; the answer gives the chunks and the path in the version 2 form. It can refuse
 * new uploads with a message. It serves nothing else.
 */
public final class CCVaultProvisioningStandIn implements AutoCloseable {

    private final HttpServer server;
    private final KeyPair caKey;
    private int requests;
    private final String token = UUID.randomUUID().toString();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, String> clients = new ConcurrentHashMap<>();
    private volatile String refusal;

    /** An upload the vault was asked for: the file the manifest names, the bytes sent so far. */
    private static final class Upload {
        String name;
        long size;
        String hash;
        byte[] data;
        boolean completed;
    }

    private static final int CHUNK_SIZE = 32 * 1024;

    public CCVaultProvisioningStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKey = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> answer(exchange, config()));
        server.createContext("/csr", exchange -> {
            try {
                answer(exchange, sign(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
            }
        });
        server.createContext("/as/authorization.oauth2", exchange -> {
            exchange.getResponseHeaders().add("Location", "napps://localhost/#access_token=" + token + "&expires_in=3600");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/as/token.oauth2", exchange -> {
            Map<String, String> form = HttpStandIn.form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (form.get("client_secret") == null || !form.get("client_secret").equals(clients.get(form.get("client_id")))) {
                answer(exchange, 400, "{\"error\":\"invalid_client\",\"error_description\":\"Client authentication failed\"}");
            } else {
                answer(exchange, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
            }
        });
        server.createContext("/vault/", exchange -> {
            try {
                vault(exchange);
            } catch (Exception e) {
                exchange.sendResponseHeaders(400, -1);
                exchange.close();
            }
        });
        server.start();
    }

    /** Lets the version 2 client with this id and secret in. */
    public void addClient(String clientId, String clientSecret) {
        clients.put(clientId, clientSecret);
    }

    /** From now on upload requests are refused (403) with this message. */
    public void refuseUploads(String message) {
        refusal = message;
    }

    /** The bytes of the completed upload of the file of that name, or null when there is none. */
    public byte[] completedUpload(String name) {
        for (Upload upload : uploads.values()) {
            if (upload.completed && upload.name.equals(name)) {
                return upload.data;
            }
        }
        return null;
    }

    private void vault(HttpExchange exchange) throws Exception {
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                && !exchange.getRequestURI().getPath().startsWith("/vault/chunks/")) {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        String[] path = exchange.getRequestURI().getPath().substring("/vault/".length()).split("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.length == 3 && path[0].equals("incidents") && path[2].equals("uploads")) {
            if (refusal != null) {
                answer(exchange, 403, "{\"message\":\"" + refusal + "\"}");
                return;
            }
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            boolean version1 = request.has("manifest");
            JsonObject file;
            if (version1) {
                String payload = request.getAsJsonObject("manifest").get("payload").getAsString();
                JsonObject manifest = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8))
                        .getAsJsonObject();
                file = manifest.getAsJsonObject("incident").getAsJsonArray("groups").get(0).getAsJsonObject()
                        .getAsJsonArray("videos").get(0).getAsJsonObject().getAsJsonObject("file");
            } else {
                file = request.getAsJsonArray("files").get(0).getAsJsonObject();
            }
            Upload upload = new Upload();
            upload.name = file.get("name").getAsString();
            upload.size = file.get(version1 ? "size" : "fileSize").getAsLong();
            upload.hash = file.getAsJsonObject("hash").get("value").getAsString();
            upload.data = new byte[(int) upload.size];
            String id = UUID.randomUUID().toString();
            uploads.put(id, upload);
            JsonArray chunks = new JsonArray();
            for (long start = 0; start < upload.size; start += CHUNK_SIZE) {
                JsonObject chunk = new JsonObject();
                chunk.addProperty("method", "PUT");
                chunk.addProperty("url", url() + "/vault/chunks/" + id + "/" + start);
                chunk.addProperty("chunkStart", start);
                chunk.addProperty("length", Math.min(CHUNK_SIZE, upload.size - start));
                chunks.add(chunk);
            }
            JsonObject answer = new JsonObject();
            if (version1) {
                answer.addProperty("fileName", upload.name);
                answer.add("chunks", chunks);
            } else {
                JsonObject data = new JsonObject();
                data.addProperty("name", upload.name);
                data.addProperty("fileSize", upload.size);
                data.add("chunks", chunks);
                JsonArray files = new JsonArray();
                files.add(data);
                answer.add("files", files);
            }
            answer.addProperty("path", "uploads/" + id);
            answer(exchange, answer.toString());
            return;
        }
        Upload upload = path.length == 3 ? uploads.get(path[1]) : null;
        if (upload == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else if (path[0].equals("chunks")) {
            System.arraycopy(body, 0, upload.data, Integer.parseInt(path[2]), body.length);
            answer(exchange, "{}");
        } else if (path[2].equals("complete")) {
            upload.completed = true;
            answer(exchange, "{}");
        } else {
            boolean verified = upload.completed && HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(upload.data))
                    .equals(upload.hash);
            answer(exchange, "{\"verified\":" + verified + "}");
        }
    }

    /** The base URL, e.g. http://127.0.0.1:PORT */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized int requests() {
        return requests;
    }

    private String config() {
        JsonObject nameAttributes = new JsonObject();
        nameAttributes.addProperty("o", "Stand-in Vault");
        nameAttributes.addProperty("country", "GB");
        JsonArray certs = new JsonArray();
        for (String usage : new String[]{"tls", "signing"}) {
            JsonObject cert = new JsonObject();
            cert.addProperty("usage", usage);
            cert.add("nameattrs", nameAttributes);
            certs.add(cert);
        }
        JsonObject csrParams = new JsonObject();
        csrParams.addProperty("csrrequrl", url() + "/csr");
        csrParams.add("certs", certs);
        JsonArray params = new JsonArray();
        params.add(wrap("csrparams", csrParams));
        params.add(wrap("idmurl", base(url() + "/idm")));
        params.add(wrap("vaulturl", base(url() + "/vault/")));
        JsonObject config = new JsonObject();
        config.add("configparams", params);
        return config.toString();
    }

    private String sign(String body) throws Exception {
        JsonArray signed = new JsonArray();
        for (var element : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("csrreq")) {
            JsonObject request = element.getAsJsonObject();
            PKCS10CertificationRequest csr;
            try (PEMParser parser = new PEMParser(new StringReader(request.get("csr").getAsString()))) {
                csr = (PKCS10CertificationRequest) parser.readObject();
            }
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name("CN=Stand-in Vault CA"),
                    BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60_000),
                    new Date(System.currentTimeMillis() + 86_400_000L), csr.getSubject(), csr.getSubjectPublicKeyInfo());
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate());
            StringWriter pem = new StringWriter();
            try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
                writer.writeObject(builder.build(signer));
            }
            JsonObject cert = new JsonObject();
            cert.addProperty("usage", request.get("usage").getAsString());
            cert.addProperty("cert", pem.toString());
            signed.add(cert);
        }
        JsonObject response = new JsonObject();
        response.add("certs", signed);
        return response.toString();
    }

    private static JsonObject wrap(String name, JsonObject value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    private static JsonObject base(String url) {
        JsonObject o = new JsonObject();
        o.addProperty("baseurl", url);
        return o;
    }

    private void answer(HttpExchange exchange, String json) throws IOException {
        answer(exchange, 200, json);
    }

    private void answer(HttpExchange exchange, int status, String json) throws IOException {
        synchronized (this) {
            requests++;
        }
        HttpStandIn.answer(exchange, status, json);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
