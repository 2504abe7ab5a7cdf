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
import java.util.Date;

/**
 * STAND-IN, not the product: a plain HTTP stand-in for a CC Vault's device provisioning, for tests of the
 * CCVaultManager tool. It answers the two requests a device makes when it registers from its QR code, in the form
 * the project's own vault client (logic/ccvault) reads and writes: GET /config gives the device configuration
 * (certificate request URL and names, identity and vault URLs, all on this stand-in), and POST /csr signs the
 * device's certificate requests with a CA key made at start. It serves nothing else.
 */
public final class CCVaultProvisioningStandIn implements AutoCloseable {

    private final HttpServer server;
    private final KeyPair caKey;
    private int requests;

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
        server.start();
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
        params.add(wrap("vaulturl", base(url() + "/vault")));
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
        synchronized (this) {
            requests++;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
