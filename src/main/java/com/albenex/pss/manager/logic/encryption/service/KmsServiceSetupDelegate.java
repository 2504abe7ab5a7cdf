/*
 * Decides at start up whether a key management service is used and, if so, builds it from the init
 * settings. It builds either the simulated service, which takes a data path and a latency, or the
 * networked service, which takes the configured host, user name, password and the default crypto
 * configuration. Before the service is handed back, a throwaway key makes one full round trip
 * through it. A service that is misconfigured or unreachable therefore stops start up with a
 * KmsOperationException rather than failing on the first real secret.
 */
package com.albenex.pss.manager.logic.encryption.service;

import com.albenex.pss.manager.logic.certificates.CoreKeyEncryptor;
import com.albenex.pss.manager.logic.encryption.KmsOperationException;
import com.albenex.pss.manager.logic.encryption.service.credentials.KmsUsernamePasswordCredentials;
import com.albenex.pss.manager.logic.encryption.service.cryptoArgs.CryptoConfig;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

/**
 * Sets up the key management service when the init settings switch it on (kms.enabled): the
 * simulated service or the Kryptus host, checked with a test key before it is used.
 */
public class KmsServiceSetupDelegate {

    private static final Log LOG = Log.makeLog();

    /**
     * Fixed plain text for the start-up round trip; the decrypted bytes must equal these exactly.
     */
    private static final byte[] CHECK = "kms-check".getBytes(StandardCharsets.UTF_8);

    private final Logic logic;

    public KmsServiceSetupDelegate(Logic logic) {
        this.logic = logic;
    }

    /**
     * The service, or empty if KMS is off. The local encryptor stays in use for data that has no
     * KMS key.
     */
    public Optional<KmsService> setupKmsIfRequired(CoreKeyEncryptor localEncryptor) throws KmsOperationException, IOException {
        InitSettings initSettings = logic.getInitSettings();
        // When KMS is off, no service object is built and nothing is contacted.
        if (!initSettings.kmsEnabled()) {
            return Optional.empty();
        }
        KmsService service;
        // The simulated service wins when both it and a host are configured; the host, user name
        // and password are then ignored.
        if (initSettings.useSimulatedKryptusKmsService()) {
            LOG.warn("Using the simulated KMS service (%s)", initSettings.simulatedKryptusServiceDataPath());
            service = new SimulatedKmsService(initSettings.simulatedKryptusServiceDataPath(), initSettings.simulatedKryptusServiceLatency());
        } else {
            String host = initSettings.getKryptusKmsHost();
            // Checked here because the constructor would otherwise be given an empty host and fail
            // only later, at the test key.
            if (StringUtil.isEmpty(host)) {
                throw new KmsOperationException("KMS is enabled but no KMS host is configured");
            }
            service = new KryptusKmsService(host,
                    new KmsUsernamePasswordCredentials(initSettings.getKryptusKmsUsername(), initSettings.getKryptusKmsPassword()),
                    CryptoConfig.getDefault());
        }
        // Set before the check, so the check's own requests are logged with the chosen verbosity.
        service.setDebugLogging(initSettings.isKryptusVerboseLoggingEnabled());
        // Any failure here throws, so setup returns no service at all.
        check(service);
        // The local encryptor is only reported on here; its state does not affect whether KMS is
        // used.
        LOG.info("KMS service set up; the local crypto key is %s", localEncryptor.isKeyOk() ? "OK" : "not usable");
        return Optional.of(service);
    }

    /**
     * Creates, uses and destroys a key, so a service that does not work is seen at start up.
     */
    private static void check(KmsService service) throws KmsOperationException {
        // A failed creation throws before the try block, so there is no key to clean up.
        KmsService.KeyOperationResult created = service.createNewKey();
        if (!created.isSuccess()) {
            throw new KmsOperationException("KMS key creation failed: " + created.getError());
        }
        String keyId = created.getKeyId();
        // Whatever fails from here on, the finally block still revokes and destroys the check key,
        // so it is not left behind in the service.
        try {
            KmsService.KeyOperationResult activated = service.activateKey(keyId);
            if (!activated.isSuccess()) {
                throw new KmsOperationException("KMS key activation failed: " + activated.getError());
            }
            KmsService.CryptoResult enc = service.encrypt(keyId, CHECK);
            if (!enc.isSuccess()) {
                throw new KmsOperationException("KMS encryption failed: " + enc.getError());
            }
            KmsService.CryptoResult dec = service.decrypt(keyId, enc.getData());
            // A decrypt that reports success but returns other bytes also fails; the message then
            // carries no error text, since a successful result has a null error.
            if (!dec.isSuccess() || !Arrays.equals(dec.getData(), CHECK)) {
                throw new KmsOperationException("KMS decryption failed: " + dec.getError());
            }
        } finally {
            // A failed destroy is only logged; it neither fails a setup that passed nor replaces
            // an exception thrown in the try block.
            KmsService.KeyOperationResult destroyed = service.revokeAndDestroyKey(keyId);
            if (!destroyed.isSuccess()) {
                LOG.warn("Failed to destroy KMS check key %s: %s", keyId, destroyed.getError());
            }
        }
    }
}
