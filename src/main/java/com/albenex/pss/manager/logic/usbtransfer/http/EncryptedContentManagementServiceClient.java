/*
 * Talks to the encrypted content management service over HTTPS with mutual TLS. The constructor
 * builds and starts a Jetty HttpClient whose key manager holds the active VMA client certificate
 * and its decrypted private key. stop shuts that client down. getPublicKey posts to the public-key
 * endpoint with the agency ID as the tenant header, uses the internal URL when one is set, and
 * parses the JSON reply. Any failure in building the client is thrown from the constructor, so an
 * instance always holds a started client.
 */
package com.albenex.pss.manager.logic.usbtransfer.http;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.vmaclient.VmAppClientCertificateRepository;
import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.logic.usbtransfer.http.api.EcmPublicKeyAdto;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.core.UriBuilder;

import java.io.IOException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

/**
 * An HTTP client for accessing the encrypted content management service.
 */
public class EncryptedContentManagementServiceClient {

    private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();

    private final Logic logic;
    private final VmAppClientCertificateRepository clientCertificateRepository;

    private final HttpClient httpClient;
    /**
     * Set only after httpClient.start() has returned, and checked by stop before stopping the
     * client.
     */
    private boolean mustCleanupClient;

    /**
     * Idle timeout in milliseconds passed to Jetty, so idle connections are closed after 70
     * seconds.
     */
    public static final long CLIENT_IDLE_TIMEOUT = 70_000L;

    public EncryptedContentManagementServiceClient(Logic logic, VmAppClientCertificateRepository clientCertificateRepository) throws Exception {
        this.logic = logic;
        this.clientCertificateRepository = clientCertificateRepository;

        this.httpClient = createHttpClient();
    }

    private HttpClient createHttpClient() throws Exception {
        // getKeyManagers reads both the certificate bytes and the stored private key from this
        // record.
        final StoredCertificate storedClientCertificate = clientCertificateRepository.getActive();

        final KeyManager[] keyManagers = getKeyManagers(storedClientCertificate);
        final SslContextFactory.Client sslContextFactory = HttpUtil.createClientSslContextFactory(keyManagers, null);
        final ClientConnector clientConnector = new ClientConnector();
        // A single selector thread handles connection I/O for every request made by this client.
        clientConnector.setSelectors(1);
        clientConnector.setSslContextFactory(sslContextFactory);

        final HttpClientTransport transport = new HttpClientTransportOverHTTP(clientConnector);
        final ThreadUtil.FixedThreadNamer poolThreadNamer = new ThreadUtil.FixedThreadNamer("ecms-client", false);
        final ThreadUtil.NamedThreadFactory poolThreadFactory = new ThreadUtil.NamedThreadFactory(poolThreadNamer, true, 0L);

        final HttpClient httpClient = new HttpClient(transport);
        // The arguments give at most 8 and at least 0 worker threads, a 100 ms thread idle
        // timeout, 0 reserved threads, and the default queue and thread group. Threads are created
        // by the factory named from "ecms-client".
        httpClient.setExecutor(new QueuedThreadPool(8, 0, 100, 0, null, null, poolThreadFactory));
        httpClient.setIdleTimeout(CLIENT_IDLE_TIMEOUT);
        httpClient.start();

        this.mustCleanupClient = true;

        return httpClient;
    }

    /**
     * Creates a temporary key-store that combines the VMA certificate and private keys
     * into one key entity for use by the JSSE framework to configure TLS for mutual TLS authentication.
     */
    private KeyManager[] getKeyManagers(StoredCertificate storedClientCertificate) throws GeneralSecurityException, IOException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException {

        // The private key is stored scrambled. It is decrypted by the certificate logic's
        // encryptor under the stored key ID and then decoded with the stored algorithm name.
        final X509Certificate certificate = CertificateUtil.decodeCert(storedClientCertificate.getCertificate());
        final StoredPrivateKey storedPrivateKey = storedClientCertificate.getPrivateKey();
        final PrivateKey privateKey =
                CertificateUtil.decodePrivateKey(
                        logic.certificateLogic().getEncryptor().decryptBytes(storedPrivateKey.getKeyId(), storedPrivateKey.getScrambledPrivateKey()),
                        storedPrivateKey.getPrivateKeyAlgorithm());

        final KeyStore keyStore = KeyStore.getInstance("pkcs12");

        // Loading with null arguments creates an empty in-memory keystore. setKeyEntry throws
        // KeyStoreException on a keystore that was never loaded.
        keyStore.load(null, null);
        // The chain has a single element, the client certificate, so the server receives no
        // intermediate certificates from this keystore. The entry password is null.
        keyStore.setKeyEntry(
                "VMA Client Private Key",
                privateKey,
                null,
                new Certificate[]{certificate});

        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // Initialised with a null password to match the null entry password used above.
        keyManagerFactory.init(keyStore, null);
        return keyManagerFactory.getKeyManagers();
    }

    public void stop() throws Exception {
        if (mustCleanupClient) {
            httpClient.stop();
        }
    }

    /**
     * Fetches ECMS server's public key.
     */
    public EcmPublicKeyAdto getPublicKey() throws EcmsClientException {
        final UsbTransferConfig config = logic.getSettings().getUsbTransferConfig();
        // When USB transfer is disabled the method returns null without any network call, so
        // callers must accept null as well as a parsed key.
        if (!config.enabled) {
            // just return null if ECM export/import is disabled, not even attempting
            // to talk to ECMS
            return null;
        }

        // The fixed public-key path is appended to the base URL chosen by getBaseUrl. The request
        // is a POST with no content.
        final URI uri = UriBuilder.fromUri(getBaseUrl(config)).path("/api/ecm/public-keys/el").build();
        final Request request = httpClient.newRequest(uri)
                .headers(this::headersUpdater)
                .method(HttpMethod.POST)
                .timeout(10, TimeUnit.SECONDS);

        try {
            final ContentResponse response = request.send();
            // Any status outside 200–299, such as 404 or 500, becomes an error that includes the
            // response body.
            if (response.getStatus() < 200 || response.getStatus() > 299) {
                throw new EcmsClientException("EMCS returned unexpected status for public key fetch: "
                        + response.getStatus() + " - " + response.getContentAsString());
            }

            final String s = response.getContentAsString();
            // Gson returns null for an empty body, so a 2xx reply with no content also yields
            // null.
            return GSON.fromJson(s, EcmPublicKeyAdto.class);
        } catch (Throwable t) {
            throw new EcmsClientException("Failure while fetching ECMS public key", t);
        }
    }

    /**
     * Applied to the request's header fields, with the agency ID read from the current settings
     * each time and sent as the tenant ID.
     */
    private void headersUpdater(HttpFields.Mutable headers) {
        // the PSS agency ID is sent as the ECMS tenant ID
        headers.add("X-WG-Tenant-Id", logic.getSettings().getAgencyId().toString());
    }

    /**
     * An internal URL that StringUtil.isNotEmpty rejects falls back to ecmsUrl, which is returned
     * without any check.
     */
    private static String getBaseUrl(UsbTransferConfig config) {
        // prefer the internal ECMS URL when one is configured
        if (StringUtil.isNotEmpty(config.ecmsInternalUrl)) {
            return config.ecmsInternalUrl;
        } else {
            return config.ecmsUrl;
        }
    }
}
