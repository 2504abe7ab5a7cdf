/*
 * Logs in as the test administrator when constructed and keeps that session's cookies in its own
 * HTTP client, so later calls through send run as that administrator. send copies the csrfToken
 * cookie into the X-Pss-Csrf-Token header whenever the cookie exists. The static helpers make a
 * 2048-bit RSA key pair and a self-signed CA certificate from it.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.testsupport.StartedService;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.math.BigInteger;
import java.util.Date;

/**
 * A second administrator session of its own, for what the shared session cannot do: uploads of raw bytes and
 * WebSocket feeds, which need the session cookie.
 */
final class SettingsTestSession {

    /**
     * The client stores every cookie the service sets here, and cookie() reads them back from the
     * same store, so the login's session and CSRF cookies ride along on later requests.
     */
    final CookieManager cookies = new CookieManager();
    final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(cookies).build();

    SettingsTestSession() throws Exception {
        // The login itself goes through send; before any answer has set a csrfToken cookie, no
        // CSRF header is added.
        HttpResponse<String> login = send(StartedService.get().request("POST", "/api/account/login",
                "{\"userName\":\"" + StartedService.ADMIN + "\",\"password\":\"" + StartedService.ADMIN_PASSWORD + "\"}"));
        // Success is read from the JSON body rather than the status code, and a failed login stops
        // the constructor.
        if (!login.body().contains("\"success\":true")) {
            throw new IllegalStateException("login failed: " + login.body());
        }
    }

    static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** A self-signed CA certificate valid for a day. */
    static X509Certificate selfSignedCa(KeyPair keys, String commonName) throws Exception {
        X500Name name = new X500Name("CN=" + commonName);
        // Issuer and subject are the same name, and a nanoTime serial keeps certificates made in
        // one run apart. Validity starts 60000 ms (one minute) back and ends 86400000 ms (24 h)
        // ahead. The basic-constraints extension is critical and marks a CA.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.nanoTime()),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 86400000L), name, keys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    String cookie(String name) {
        // Only cookies stored for StartedService.BASE are searched; the first with a matching name
        // wins, and null means none was set.
        return cookies.getCookieStore().get(URI.create(StartedService.BASE)).stream()
                .filter(c -> c.getName().equals(name)).map(HttpCookie::getValue).findFirst().orElse(null);
    }

    /** Sends the request in this session, with its CSRF token. */
    HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        String csrf = cookie("csrfToken");
        if (csrf != null) {
            request.setHeader("X-Pss-Csrf-Token", csrf);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> send(String method, String path, String json) throws Exception {
        return send(StartedService.get().request(method, path, json));
    }
}
