/*
 * Produces the embedded OIDC provider's signing key as a one-key JWK source, reusing the RSA key
 * stored in the database or generating and saving a new 3072-bit pair when none exists.
 * loadOrCreate opens its own database context and refuses to run before installation flags exist.
 * It then hands the stored, scrambled key to decodeAndVerifyIntegrity, which decrypts it through
 * the shared KeyEncryptor, rebuilds the public half and runs a sign/verify round trip before
 * building the JWK. Every key-handling failure becomes an IllegalStateException, so callers get
 * either a working key or no source. The commit is reached only after that check succeeds.
 */
package com.albenex.pss.manager.logic.authentication.oidc.signing;

import com.albenex.pss.database.hibernate.HibernateSessionContext;
import com.albenex.pss.database.hibernate.HibernateSuspendedContext;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.util.Log;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Objects;

/**
 * Loads, or provisions as needed, the persistent RSA signing key of the embedded
 * OpenID Connect provider and exposes it as a JWK source. The generated
 * private key is scrambled before persistence and its integrity is
 * verified on load; a tampered or corrupt key refuses provider startup.
 */
public class PssOidcSigningKeys {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    /**
     * The same encryptor is passed to new StoredPrivateKey when a key is created and used to
     * decrypt it on load, so both directions go through one object.
     */
    private final KeyEncryptor keyEncryptor;

    public PssOidcSigningKeys(Logic logic, KeyEncryptor keyEncryptor) {
        this.logic = Objects.requireNonNull(logic);
        this.keyEncryptor = Objects.requireNonNull(keyEncryptor);
    }

    public JWKSource<SecurityContext> loadOrCreate() {
        final RSAKey signingKey;
        final boolean created;
        // The enclosing core-database context is suspended, so the lookup, the insert and the
        // commit below run in the separate context returned by logic.getContext().
        try (HibernateSuspendedContext ignored = HibernateSessionContext
                .suspendEnclosingContext(PssDatabase.CORE_DATABASE_IDENTITY);
                PssHibernateThreadContext context = logic.getContext()) {

            // A missing installation-flags row is treated as an uninitialised database, and no key
            // is generated into it.
            if (context.db.installationFlags.loadLocked() == null) {
                throw new IllegalStateException("Cannot provision OIDC signing key before database initialization");
            }

            StoredPrivateKey storedKey = context.db.privateKeys.find(StoredPrivateKeyType.OIDC_SIGNING_KEY);
            // Records whether this call generated the key; it is used only to pick the log message
            // after the try block.
            created = storedKey == null;
            if (created) {
                final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                // A 3072-bit modulus sits comfortably above the 2048-bit floor that
                // decodeAndVerifyIntegrity enforces on every load.
                generator.initialize(3072);
                KeyPair keyPair = generator.generateKeyPair();
                storedKey = new StoredPrivateKey(StoredPrivateKeyType.OIDC_SIGNING_KEY, keyEncryptor,
                        keyPair.getPrivate());

                context.db.privateKeys.save(storedKey);
            }

            // New and existing keys take the same path, so a freshly generated key is checked from
            // its stored, scrambled form rather than from the in-memory KeyPair.
            signingKey = decodeAndVerifyIntegrity(storedKey);
            context.commit();
        } catch (GeneralSecurityException | JOSEException | ScrambleKeyMissingException | EncryptionKeyException
                | EncryptionFailureException | KeyInvalidException | DecryptionFailureException e) {
            LOG.error("Persistent OIDC signing key unavailable; provider startup refused");
            // The checked crypto and key-store exceptions are collapsed into one unchecked
            // exception, keeping the original as the cause.
            throw new IllegalStateException("Cannot load the persistent OIDC signing key; provider startup refused", e);
        }
        LOG.info(created ? "Created persistent OIDC signing key (kid=%s)" : "Reusing persistent OIDC signing key (kid=%s)",
                signingKey.getKeyID());
        // The set never changes for the life of the returned source, so a different stored key is
        // only picked up by calling loadOrCreate again.
        return new ImmutableJWKSet<>(new JWKSet(signingKey));
    }

    /**
     * Decrypts the stored PKCS#8 private key, derives the public half from it, and
     * proves the pair is a genuine, functioning RSA keypair of at least 2048 bits.
     * Any mismatch, unsupported algorithm, or corrupt key is rejected.
     */
    private RSAKey decodeAndVerifyIntegrity(StoredPrivateKey storedKey) throws GeneralSecurityException,
            EncryptionKeyException, KeyInvalidException, DecryptionFailureException, JOSEException {
        // The algorithm is checked before anything is decrypted, so a non-RSA row fails without
        // touching the encryptor.
        if (!"RSA".equals(storedKey.getPrivateKeyAlgorithm())) {
            throw new GeneralSecurityException("OIDC signing key is not RSA");
        }
        final byte[] encodedPrivate = keyEncryptor.decryptBytes(storedKey.getKeyId(),
                storedKey.getScrambledPrivateKey());
        final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encodedPrivate);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // A CRT key is required because its public exponent is read below; for example, a
            // 1024-bit key or a non-CRT RSA key is rejected here.
            if (!(keyFactory.generatePrivate(keySpec) instanceof RSAPrivateCrtKey privateKey)
                    || privateKey.getModulus().bitLength() < 2048) {
                throw new GeneralSecurityException("OIDC signing key must be an RSA CRT key of at least 2048 bits");
            }
            // The public key is not stored; it is rebuilt from the private key's modulus and
            // public exponent.
            RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(
                    new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent()));

            Signature signature = Signature.getInstance("SHA256withRSA");
            // Signing this fixed four-byte challenge and verifying it with the rebuilt public key
            // proves that the private exponent matches the modulus and public exponent.
            byte[] challenge = { 'O', 'I', 'D', 'C' };
            signature.initSign(privateKey);
            signature.update(challenge);
            byte[] signed = signature.sign();
            signature.initVerify(publicKey);
            signature.update(challenge);
            if (!signature.verify(signed)) {
                throw new GeneralSecurityException("OIDC signing key pair validation failed");
            }

            RSAKey rsaKey = new RSAKey.Builder(publicKey).privateKey(privateKey).keyUse(KeyUse.SIGNATURE)
                    .algorithm(JWSAlgorithm.RS256).build();
            // The key ID is "oidc-" plus the RFC 7638 thumbprint of the built key, so the same
            // stored key gets the same kid across restarts; a second builder is needed because the
            // thumbprint comes from the finished key.
            return new RSAKey.Builder(rsaKey).keyID("oidc-" + rsaKey.computeThumbprint()).build();
        } finally {
            // The decrypted PKCS#8 bytes are zeroed on every exit, including when a check above
            // throws.
            Arrays.fill(encodedPrivate, (byte) 0);
        }
    }
}
