/*
 * Builds a snapshot of estate authentication material from stored certificates: estate-auth and
 * Android SSL CA certificates, each with its decrypted private key where allowed, plus one
 * decrypted BLE key and its expiry. Binary values are held as base-64 strings and decoded again by
 * the getters. An instance from unavailable() has a false availability flag and null lists and
 * key, and both unavailable() and the list constructor recompute the inherited hash once the
 * fields are final.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateTypeMapping;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.util.Log;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class EstateAuthConfigurationMetadata extends AutoHashingConfigurationMetadataElement {

    private static final Log LOG = Log.makeLog();

    /**
     * One CA certificate in transfer form; the protected no-argument constructor leaves every
     * field null and withdrawn false.
     */
    public static class CaMetadata {
        public String cert;
        public String privateKey; // base-64 encoded
        public String privateKeyAlg;
        public boolean withdrawn;

        protected CaMetadata() {
        }

        public CaMetadata(StoredCertificate sc, KeyEncryptor encryptor) throws ScrambleKeyMissingException {
            this.cert = StringUtil.toBase64(sc.getCertificate());
            this.withdrawn = sc.getWithdrawnDate() != null;
            // This constructor leaves privateKey and privateKeyAlg null for a withdrawn
            // certificate, or when there is no key or no scrambled key bytes.
            if (!this.withdrawn && sc.getPrivateKey() != null && sc.getPrivateKey().getScrambledPrivateKey() != null) {
                try {
                    this.privateKey = StringUtil.toBase64(encryptor.decryptBytes(sc.getPrivateKey().getScrambledPrivateKey()));
                    this.privateKeyAlg = sc.getPrivateKey().getPrivateKeyAlgorithm();
                } catch (KeyInvalidException e) {
                    LOG.error(e, "Cannot replicate estate auth CA private key");
                }
            }
        }

        public byte[] getCert() {
            return StringUtil.base64toByteArray(this.cert);
        }

    }

    private boolean available;
    private List<CaMetadata> estateAuthCerts;
    private String estateBleKey;
    private Instant estateBleKeyExpiryDate;
    private List<CaMetadata> androidAuthCerts;

    protected EstateAuthConfigurationMetadata() {
    }

    /**
     * Sorts the stored certificates by type (a certificate of several types goes under each). Certificate types not listed in the switch are
     * ignored. With several BLE keys, the last one decrypted wins. The hash is recomputed only
     * after every field is set, so it covers the final state.
     */
    public EstateAuthConfigurationMetadata(final List<StoredCertificate> caCerts, KeyEncryptor keyEncryptor)
            throws ScrambleKeyMissingException {
        // Stays true even when no certificate matches and both lists end up empty.
        this.available = true;
        this.estateAuthCerts = new ArrayList<>();
        this.androidAuthCerts = new ArrayList<>();
        for (StoredCertificate sc : caCerts) {
            for (StoredCertificateTypeMapping mapping : sc.getTypes()) switch (mapping.getCertificateType()) {
                case COMPAPP_AUTH_CA:
                    this.estateAuthCerts.add(new CaMetadata(sc, keyEncryptor));
                    break;
                case XXX_ESTATE_BLE_KEY:
                    try {
                        // If decryption throws, the expiry line is skipped, so any BLE key and
                        // expiry from an earlier certificate stay as they were.
                        this.estateBleKey = StringUtil.toBase64(keyEncryptor.decryptBytes(sc.getPrivateKey().getScrambledPrivateKey()));
                        this.estateBleKeyExpiryDate = sc.getExpiryDate();
                    } catch (KeyInvalidException e) {
                        LOG.error(e, "Cannot replicate estate BLE key");
                    }
                    break;
                case ANDROID_SSL_CA:
                    this.androidAuthCerts.add(new CaMetadata(sc, keyEncryptor));
                    break;
            }
        }
        recomputeHash();
    }

    public static EstateAuthConfigurationMetadata unavailable() {
        // The no-argument constructor leaves available false and the lists and BLE key null, so
        // the list getters return null here.
        EstateAuthConfigurationMetadata metadata = new EstateAuthConfigurationMetadata();
        metadata.recomputeHash();
        return metadata;
    }

    public boolean isAvailable() {
        return available;
    }

    public List<CaMetadata> getEstateAuthCerts() {
        return estateAuthCerts;
    }

    public byte[] getEstateBleKey() {
        return StringUtil.base64toByteArray(this.estateBleKey);
    }

    public Instant getEstateBleKeyExpiryDate() {
        return estateBleKeyExpiryDate;
    }

    public List<CaMetadata> getAndroidAuthCerts() {
        return androidAuthCerts;
    }

}
