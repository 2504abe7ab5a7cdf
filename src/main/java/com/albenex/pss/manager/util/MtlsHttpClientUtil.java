/*
 * Builds and starts a Jetty HttpClient that presents a client certificate for mutual TLS. The
 * certificate, the optional trust store and their passwords arrive encrypted. Each is decrypted
 * with the certificate logic's encryptor and loaded by createKeyStore as a base64 PKCS12 store.
 * getKeyManagers and getTrustManagers then turn the stores into JSSE managers for the SSL context
 * factory. The returned client is already started, with its own small named thread pool, so the
 * caller owns stopping it.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.util.encoders.Base64;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class MtlsHttpClientUtil {

    public static HttpClient createMtlsClient(final Logic logic, final String clientCertificate, final String clientCertPassword,
                                               final String trustStoreBase64, final String trustStorePassword) throws IOException {
        // Each client's pool threads get a name with a suffix from
        // StringUtil.generateSignature(4).
        return createMtlsClient(logic, clientCertificate, clientCertPassword, trustStoreBase64, trustStorePassword, "SecureHttpClient-" + StringUtil.generateSignature(4));
    }

    public static HttpClient createMtlsClient(final Logic logic, final String clientCertificate, final String clientCertPassword,
                                               final String trustStoreBase64, final String trustStorePassword, final String threadName) throws IOException {

        // This check sits outside the try block, so missing values raise IllegalArgumentException
        // instead of being wrapped in IOException. The trust store, by contrast, is optional.
        if (StringUtil.isEmpty(clientCertificate) || StringUtil.isEmpty(clientCertPassword)) {
            throw new IllegalArgumentException("Missing client certificate or password from mTLS configuration");
        }

        try {
            final KeyManager[] keyManagers = getKeyManagers(logic, clientCertificate, clientCertPassword);
            final TrustManager[] trustManagers = getTrustManagers(logic, trustStoreBase64, trustStorePassword);

            final SslContextFactory.Client sslContextFactory = HttpUtil.createClientSslContextFactory(keyManagers, trustManagers, false);

            final ClientConnector clientConnector = new ClientConnector();
            // A single selector handles the I/O for all connections of this client.
            clientConnector.setSelectors(1);
            clientConnector.setSslContextFactory(sslContextFactory);

            final HttpClientTransport transport = new HttpClientTransportOverHTTP(clientConnector);
            final ThreadUtil.FixedThreadNamer poolThreadNamer = new ThreadUtil.FixedThreadNamer(threadName, false);
            final ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(poolThreadNamer, true, 0);

            final HttpClient httpClient = new HttpClient(transport);
            // The pool has at most 8 threads and may shrink to none. Threads idle for 100 ms are
            // released, no threads are reserved, and threads come from the named factory.
            httpClient.setExecutor(new QueuedThreadPool(8, 0, 100, 0, null, null, poolThreadFactory));
            // A connection that sees no traffic for 70 seconds is closed.
            httpClient.setIdleTimeout(70_000);
            // The client must be started before it is returned; a start failure is caught below.
            httpClient.start();

            return httpClient;
        } catch (final Exception e) {
            // Any failure, including the IOExceptions raised by the helpers, is rewrapped here
            // with the cause's message added.
            throw new IOException("Failed to create mTLS client : " + e.getMessage(), e);
        }
    }

    static KeyStore createKeyStore(final String data, final String keypass) throws IOException {
        try {
            final byte[] p12Bytes = Base64.decode(data);

            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (final var bais = new ByteArrayInputStream(p12Bytes)) {
                // The same password that unlocks the store is used to check its integrity.
                // IOExceptions pass through unchanged, and other failures are wrapped.
                keyStore.load(bais, keypass.toCharArray());
            }
            return keyStore;
        } catch (final IOException ioEx) {
            throw ioEx;
        } catch (final Exception e) {
            throw new IOException(e);
        }
    }

    static KeyManager[] getKeyManagers(final Logic logic, final String clientCertificate, final String clientCertPassword) throws IOException {
        try {
            // Both the store and its password are decrypted before use, and the one decrypted
            // password serves for both the store and the private key.
            final String p12Data = logic.certificateLogic().getEncryptor().decrypt(clientCertificate);
            final String pass = logic.certificateLogic().getEncryptor().decrypt(clientCertPassword);

            final KeyStore keyStore = createKeyStore(p12Data, pass);
            final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The private key inside the store must be protected by the same password as the
            // store, or initialisation fails.
            keyManagerFactory.init(keyStore, pass.toCharArray());
            return keyManagerFactory.getKeyManagers();
        } catch (final IOException ioEx) {
            throw ioEx;
        } catch (final Exception e) {
            throw new IOException("Failed to load client key managers", e);
        }
    }

    static TrustManager[] getTrustManagers(final Logic logic, final String trustStoreBase64, final String trustStorePassword) throws IOException {
        // Returns null when either value is null, leaving trust to the SSL context factory's
        // handling of null. Empty strings are not treated as absent here.
        if (trustStoreBase64 == null || trustStorePassword == null) {
            return null;
        }

        try {
            final String p12Data = logic.certificateLogic().getEncryptor().decrypt(trustStoreBase64);
            final String pass = logic.certificateLogic().getEncryptor().decrypt(trustStorePassword);

            final KeyStore trustStore = createKeyStore(p12Data, pass);
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trustStore);
            return tmf.getTrustManagers();
        } catch (final Exception e) {
            throw new IOException("Failed to load trust managers", e);
        }
    }

}
