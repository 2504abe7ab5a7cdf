/*
 * Collects the operation and its inputs for one KMS request, then turns them into a concrete
 * request type in build. Factory methods fix the operation and, for the key lifecycle operations,
 * the key id. The fluent setters fill in the rest and return the same builder, so the calls chain.
 * Build checks the credentials first and then the inputs of the chosen operation. Encrypt and
 * decrypt take the algorithm name from the crypto configuration, plus padding, hashing and block
 * cipher names that become null when the configuration has none.
 */
package com.albenex.pss.manager.logic.encryption.service.request;

import com.albenex.pss.manager.logic.encryption.service.credentials.KmsUsernamePasswordCredentials;
import com.albenex.pss.manager.logic.encryption.service.cryptoArgs.BlockCipher;
import com.albenex.pss.manager.logic.encryption.service.cryptoArgs.CryptoConfig;
import com.albenex.pss.manager.logic.encryption.service.cryptoArgs.HashingAlgorithm;
import com.albenex.pss.manager.logic.encryption.service.cryptoArgs.PaddingMethod;

import java.util.Date;

/**
 * Builds the KMS requests: start with the operation (new key, activate, revoke, revoke and
 * destroy, encrypt, decrypt), add the credentials and, for encrypt and decrypt, the crypto
 * configuration, key and data, then build.
 */
public class CryptoRequestBuilder {

    /**
     * Fixed by the factory method; the constructor is private, so only the factories choose it.
     */
    private final CryptoOperation operation;
    /**
     * These stay null until set; build decides which of them the operation needs.
     */
    private CryptoConfig config;
    private Date activationDate;
    private String keyUid;
    private byte[] data;
    private KmsUsernamePasswordCredentials credentials;

    private CryptoRequestBuilder(CryptoOperation operation) {
        this.operation = operation;
    }

    /** A request to create a symmetric key as the configuration says, active from the date. */
    public static CryptoRequestBuilder newSymmetricKeyRequest(CryptoConfig config, Date activationDate) {
        // The activation date has no setter, so this factory is the only way to give one.
        CryptoRequestBuilder builder = new CryptoRequestBuilder(CryptoOperation.CREATE_SYMMETRIC_KEY);
        builder.config = config;
        builder.activationDate = activationDate;
        return builder;
    }

    public static CryptoRequestBuilder newActivate(String keyUid) {
        // Uses withKey so the key id is stored the same way as for encrypt and decrypt.
        return new CryptoRequestBuilder(CryptoOperation.ACTIVATE_CREATED_RESOURCE).withKey(keyUid);
    }

    public static CryptoRequestBuilder newRevoke(String keyUid) {
        return new CryptoRequestBuilder(CryptoOperation.REVOKE_RESOURCE).withKey(keyUid);
    }

    public static CryptoRequestBuilder newRevokeAndDestroy(String keyUid) {
        return new CryptoRequestBuilder(CryptoOperation.REVOKE_AND_DESTROY_RESOURCE).withKey(keyUid);
    }

    /**
     * Starts without a key, configuration or data; withKey, withCryptoConfiguration, forData and
     * withCredentials must all follow before build.
     */
    public static CryptoRequestBuilder newEncrypt() {
        return new CryptoRequestBuilder(CryptoOperation.ENCRYPT);
    }

    public static CryptoRequestBuilder newDecrypt() {
        return new CryptoRequestBuilder(CryptoOperation.DECRYPT);
    }

    public CryptoRequestBuilder withCredentials(KmsUsernamePasswordCredentials credentials) {
        this.credentials = credentials;
        return this;
    }

    /**
     * Each setter overwrites, so the last call wins; on a key creation request this replaces the
     * configuration given to the factory.
     */
    public CryptoRequestBuilder withCryptoConfiguration(CryptoConfig config) {
        this.config = config;
        return this;
    }

    public CryptoRequestBuilder withKey(String keyUid) {
        this.keyUid = keyUid;
        return this;
    }

    /**
     * The array is kept as given, so changing it before build changes what gets built.
     */
    public CryptoRequestBuilder forData(byte[] data) {
        this.data = data;
        return this;
    }

    /**
     * @throws IllegalStateException when something the operation needs was not given
     */
    public DownstreamKmsRequest build() {
        // Checked before the operation, so a request missing both credentials and other inputs
        // reports the credentials.
        if (credentials == null) {
            throw new IllegalStateException("KMS request without credentials");
        }
        String username = credentials.username();
        String password = credentials.password();
        // A switch expression on the enum with no default, so a new operation constant stops this
        // compiling until it is given a case.
        return switch (operation) {
            case CREATE_SYMMETRIC_KEY -> {
                // Key creation needs both; the length and usage mask come from the same
                // configuration as the algorithm name.
                require(config != null && activationDate != null, "key configuration and activation date");
                yield new CreateKeyRequest(username, password, config.getAlgorithm().getNameForPayload(), config.getKeyLength(),
                        config.getKeyMask(), activationDate);
            }
            case ACTIVATE_CREATED_RESOURCE -> {
                // Activate, revoke, and revoke and destroy need only the key id besides the
                // credentials.
                require(keyUid != null, "key");
                yield new ActivateResourceRequest(keyUid, username, password);
            }
            case REVOKE_RESOURCE -> {
                require(keyUid != null, "key");
                yield new RevokeResourceRequest(keyUid, username, password);
            }
            case REVOKE_AND_DESTROY_RESOURCE -> {
                require(keyUid != null, "key");
                yield new RevokeAndDestroyResourceRequest(keyUid, username, password);
            }
            case ENCRYPT, DECRYPT -> {
                // Only null is rejected; an empty data array passes this check.
                require(config != null && keyUid != null && data != null, "crypto configuration, key and data");
                // Absent optional settings are passed as null rather than as empty names.
                yield new EncryptDecryptRequest(operation, data, keyUid, username, password,
                        config.getAlgorithm().getNameForPayload(),
                        config.getPadding().map(PaddingMethod::getNameForPayload).orElse(null),
                        config.getHashing().map(HashingAlgorithm::getNameForPayload).orElse(null),
                        config.getCipher().map(BlockCipher::getNameForPayload).orElse(null));
            }
            // No factory creates a destroy-only builder, so this case is reached only if such a
            // builder were made some other way.
            case DESTROY_RESOURCE -> throw new IllegalStateException("Destroy is only sent after a revoke");
        };
    }

    /**
     * For example, newActivate(null) with credentials fails at build with an IllegalStateException
     * that names the operation and "key".
     */
    private void require(boolean given, String what) {
        if (!given) {
            throw new IllegalStateException("KMS " + operation + " request needs " + what);
        }
    }
}
