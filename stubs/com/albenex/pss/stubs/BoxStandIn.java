package com.albenex.pss.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN, not the product: a stand-in for Box, for the export tests. The Box client library reaches Box at its
 * fixed HTTPS addresses; the export profile names an HTTP proxy, so the stand-in is that proxy on this machine: it
 * tunnels every CONNECT to its own HTTPS server, whose certificate (for the two Box host names) the started service
 * trusts through its trust store setting ({@link #prepareTls}). It answers the calls that the project's Box code
 * (logic/export/BoxSession, BoxExportLogic) makes through the library: a token for a JWT assertion of the one app it
 * knows (client id and secret, the assertion naming that client and enterprise), a folder's items, a new folder, a
 * file uploaded into a folder (multipart: its attributes, then its content) and the token revoked. It keeps the
 * folders and files, each file's content by its path below the root folder.
 */
public final class BoxStandIn implements AutoCloseable {

    private static final String PASSWORD = "stand-in";
    private static final String IDENTITY = "box-stand-in.p12";

    private final String clientId;
    private final String clientSecret;
    private final String enterpriseId;
    private final String token = UUID.randomUUID().toString();
    private final HttpsServer https;
    private final ServerSocket proxy;
    /** item id -> the item: its type, name, parent id and (files) content */
    private final Map<String, JsonObject> items = new ConcurrentHashMap<>();
    private final Map<String, byte[]> contents = new ConcurrentHashMap<>();

    /**
     * Writes the stand-in's TLS identity into the folder and a trust store holding the JDK's trusted certificates and
     * the stand-in's; answers the trust store, for the service's ssl.trustStore setting (password "stand-in").
     */
    public static Path prepareTls(Path folder) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        X500Name name = new X500Name("CN=api.box.com");
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 86_400_000L), new Date(System.currentTimeMillis() + 30 * 86_400_000L), name, key.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[]{
                new GeneralName(GeneralName.dNSName, "api.box.com"), new GeneralName(GeneralName.dNSName, "upload.box.com")}));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())));
        KeyStore identity = KeyStore.getInstance("PKCS12");
        identity.load(null, null);
        identity.setKeyEntry("box", key.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[]{cert});
        try (OutputStream out = Files.newOutputStream(folder.resolve(IDENTITY))) {
            identity.store(out, PASSWORD.toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Path.of(System.getProperty("java.home"), "lib", "security", "cacerts").toFile())) {
            trust.load(in, "changeit".toCharArray());
        }
        trust.setCertificateEntry("box-stand-in", cert);
        Path store = folder.resolve("truststore.p12");
        try (OutputStream out = Files.newOutputStream(store)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        return store;
    }

    /**
     * @param tlsFolder - the folder {@link #prepareTls} wrote into
     * @param rootFolderId - the id of the folder the export profile names
     */
    public BoxStandIn(Path tlsFolder, String clientId, String clientSecret, String enterpriseId, String rootFolderId) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.enterpriseId = enterpriseId;
        JsonObject root = new JsonObject();
        root.addProperty("type", "folder");
        root.addProperty("id", rootFolderId);
        root.addProperty("name", "All Files");
        items.put(rootFolderId, root);

        KeyStore identity = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(tlsFolder.resolve(IDENTITY))) {
            identity.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(identity, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            try {
                handle(exchange, exchange.getRequestURI().getPath(), exchange.getRequestBody().readAllBytes());
            } catch (Exception e) {
                HttpStandIn.answer(exchange, 500, "{\"code\":\"internal_server_error\",\"message\":\"" + e.getClass().getSimpleName() + "\"}");
            }
        });
        https.start();
        proxy = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptTunnels, "box-stand-in-proxy");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port of the proxy, for the export profile's proxy setting (host 127.0.0.1). */
    public int proxyPort() {
        return proxy.getLocalPort();
    }

    /** The content of the files kept, by path (folder names and file name, below the root folder). */
    public Map<String, byte[]> files() {
        Map<String, byte[]> files = new java.util.TreeMap<>();
        for (Map.Entry<String, byte[]> content : contents.entrySet()) {
            files.put(pathOf(items.get(content.getKey())), content.getValue());
        }
        return files;
    }

    private String pathOf(JsonObject item) {
        JsonObject parent = item.has("parent") ? items.get(item.get("parent").getAsString()) : null;
        return parent == null || !parent.has("parent") ? item.get("name").getAsString() : pathOf(parent) + "/" + item.get("name").getAsString();
    }

    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread tunnel = new Thread(() -> tunnel(client), "box-stand-in-tunnel");
                tunnel.setDaemon(true);
                tunnel.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /** Reads the CONNECT request and then copies bytes both ways between the client and the HTTPS server. */
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket("127.0.0.1", https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread back = new Thread(() -> {
                try {
                    server.getInputStream().transferTo(out);
                } catch (IOException ignored) {
                    // the other side closed
                }
            }, "box-stand-in-tunnel-back");
            back.setDaemon(true);
            back.start();
            in.transferTo(server.getOutputStream());
            back.join();
        } catch (Exception ignored) {
            // the tunnel ends when either side closes
        }
    }

    private void handle(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (path.equals("/oauth2/token")) {
            Map<String, String> form = HttpStandIn.form(new String(body, StandardCharsets.UTF_8));
            String assertion = form.getOrDefault("assertion", "");
            JsonObject claims = assertion.split("\\.").length == 3 ? JsonParser.parseString(new String(
                    Base64.getUrlDecoder().decode(assertion.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
            // Only the client id, the client secret and the assertion's iss and sub claims are
            // checked; the assertion's signature is never verified here, whereas Box verifies the
            // JWT's signature against the public key registered for the app.
            if (!clientId.equals(form.get("client_id")) || !clientSecret.equals(form.get("client_secret"))
                    || !claims.has("iss") || !clientId.equals(claims.get("iss").getAsString())
                    || !claims.has("sub") || !enterpriseId.equals(claims.get("sub").getAsString())) {
                HttpStandIn.answer(exchange, 400, "{\"error\":\"invalid_client\",\"error_description\":\"The client credentials are invalid\"}");
            } else {
                // Every successful token request gets the same token, and this stub never lets it
                // lapse, whereas Box gives out a new token that stops working after the time it
                // names.
                HttpStandIn.answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"expires_in\":3600,\"restricted_to\":[],\"token_type\":\"bearer\"}");
            }
            return;
        }
        if (path.equals("/oauth2/revoke")) {
            // The revoke call ignores its form and leaves the token in force, so requests still
            // pass the Authorization check afterwards, unlike Box, where a revoked token is
            // refused.
            HttpStandIn.answer(exchange, 200, null);
            return;
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            HttpStandIn.answer(exchange, 401, "{\"type\":\"error\",\"status\":401,\"code\":\"unauthorized\",\"message\":\"Unauthorized\"}");
            return;
        }
        String[] p = path.split("/");
        // Any offset and limit query parameters are ignored: all children come back in one page
        // that claims a limit of 1000, in the map's own order, whereas Box pages folder items and
        // honours the limit and offset it is given.
        if (p.length == 5 && p[2].equals("folders") && p[4].equals("items") && items.containsKey(p[3])) {
            JsonArray entries = new JsonArray();
            items.values().stream().filter(i -> i.has("parent") && i.get("parent").getAsString().equals(p[3])).forEach(i -> entries.add(info(i)));
            JsonObject page = new JsonObject();
            page.addProperty("total_count", entries.size());
            page.addProperty("offset", 0);
            page.addProperty("limit", 1000);
            page.add("entries", entries);
            HttpStandIn.answer(exchange, 200, page.toString());
        } else if (path.equals("/2.0/folders") && exchange.getRequestMethod().equals("POST")) {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            HttpStandIn.answer(exchange, 201, info(add("folder", request.get("name").getAsString(),
                    request.getAsJsonObject("parent").get("id").getAsString(), null)).toString());
        } else if (path.equals("/api/2.0/files/content") && exchange.getRequestMethod().equals("POST")) {
            Map<String, byte[]> parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
            JsonObject attributes = JsonParser.parseString(new String(parts.get("attributes"), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonObject file = add("file", attributes.get("name").getAsString(), attributes.getAsJsonObject("parent").get("id").getAsString(),
                    parts.get("file"));
            JsonArray entries = new JsonArray();
            entries.add(info(file));
            JsonObject answer = new JsonObject();
            answer.addProperty("total_count", 1);
            answer.add("entries", entries);
            HttpStandIn.answer(exchange, 201, answer.toString());
        } else {
            HttpStandIn.answer(exchange, 404, "{\"type\":\"error\",\"status\":404,\"code\":\"not_found\",\"message\":\"Not Found\"}");
        }
    }

    private JsonObject add(String type, String name, String parent, byte[] content) throws Exception {
        // A parent id that is not kept throws here, and the context handler turns that into a 500
        // answer, where Box answers 404 not_found; a name already used in the same folder is
        // accepted as a second item, where Box answers 409 item_name_in_use.
        if (!items.containsKey(parent)) {
            throw new IllegalArgumentException("no folder " + parent);
        }
        JsonObject item = new JsonObject();
        String id = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()));
        item.addProperty("type", type);
        item.addProperty("id", id);
        item.addProperty("name", name);
        item.addProperty("parent", parent);
        if (content != null) {
            item.addProperty("sha1", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content)));
            item.addProperty("size", content.length);
            contents.put(id, content);
        }
        items.put(id, item);
        return item;
    }

    /** The item as Box describes it. */
    private JsonObject info(JsonObject item) {
        JsonObject info = item.deepCopy();
        JsonObject parent = new JsonObject();
        parent.addProperty("type", "folder");
        parent.addProperty("id", item.has("parent") ? item.get("parent").getAsString() : "0");
        info.add("parent", parent);
        return info;
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(String contentType, byte[] body) {
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.US_ASCII);
        Map<String, byte[]> parts = new ConcurrentHashMap<>();
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
            int next = indexOf(body, boundary, start + boundary.length);
            if (headEnd < 0 || next < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int nameAt = head.indexOf("name=\"");
            if (nameAt >= 0) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                content.write(body, headEnd + 4, next - 2 - (headEnd + 4));
                parts.put(head.substring(nameAt + 6, head.indexOf('"', nameAt + 6)), content.toByteArray());
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        proxy.close();
        https.stop(0);
    }
}
