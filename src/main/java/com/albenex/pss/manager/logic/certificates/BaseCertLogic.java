package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Instant;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyPurposeId;

/**
 * Base of the certificate logics: making a key pair with a self-signed CA certificate, and storing
 * a certificate with its private key (encrypted with the key encryptor).
 */
public abstract class BaseCertLogic extends BaseLogic {

    protected final KeyEncryptor keyEncryptor;

    protected BaseCertLogic(Logic logic, PssServerListenerSet listeners, KeyEncryptor keyEncryptor) {
        super(logic, listeners);
        this.keyEncryptor = keyEncryptor;
    }

    /**
     * Called in the transaction that stores a new certificate, for the logic to update what
     * depends on it.
     */
    protected abstract void addNewCertificateTransactionEvents(PssHibernateThreadContext ctxt, StoredCertificate sc);

    protected KeyPairWithCertificate generateKeyPairAndSelfSingedCertificate(X500Name x500Name, KeyPurposeId purpose, Instant start,
            Instant end) throws GeneralSecurityException {
        KeyPair keyPair = CertificateUtil.createKeyPair();
        X509Certificate cert = CertificateUtil.createSelfSignedCaCertificate(x500Name, purpose, keyPair, start, end);
        return new KeyPairWithCertificate(keyPair, cert);
    }

    /**
     * The certificate as a stored certificate, its private key encrypted with the key encryptor.
     */
    protected StoredCertificate getCertificateToStoreInDb(KeyPairWithCertificate keyPairWithCertificate, StoredCertificateType type,
            PssUserOrGroup operator, StoredCertificate issuer) throws GeneralSecurityException {
        StoredPrivateKey spk;
        try {
            spk = new StoredPrivateKey(StoredPrivateKeyType.CERTIFICATE, keyEncryptor, keyPairWithCertificate.keyPair().getPrivate());
        } catch (EncryptionKeyException | EncryptionFailureException | ScrambleKeyMissingException e) {
            throw new GeneralSecurityException("Error during encryption of the certificate key", e);
        }
        return new StoredCertificate(type, operator, keyPairWithCertificate.certificate(), spk, issuer, true);
    }

    /**
     * True if the cached lookup found a certificate that still qualifies as live: of the type,
     * owned by the operator (or nobody when null), not withdrawn, expiring after the threshold and,
     * if required, with a private key.
     */
    protected boolean isCertValid(CachedCert cached, StoredCertificateType type, PssUserOrGroup operator, Instant expiresAfter,
            boolean requirePrivateKey) {
        if (cached == null || cached.chain == null) {
            return false;
        }
        StoredCertificate leaf = cached.chain.getLeafCert();
        if (leaf == null || !leaf.isType(type) || leaf.getWithdrawnDate() != null) {
            return false;
        }
        PssUserOrGroup owner = leaf.getUser();
        if (operator == null ? owner != null : owner == null || !operator.getId().equals(owner.getId())) {
            return false;
        }
        if (leaf.getExpiryDate() == null || !leaf.getExpiryDate().isAfter(expiresAfter)) {
            return false;
        }
        return !requirePrivateKey || leaf.getPrivateKey() != null;
    }

    /**
     * Stores the certificate (with its private key) in its own transaction.
     */
    protected void saveCertificateAndKeyPairInDb(StoredCertificate sc) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            if (sc.getPrivateKey() != null) {
                ctxt.db.privateKeys.save(sc.getPrivateKey());
            }
            ctxt.db.certificates.save(sc);
            addNewCertificateTransactionEvents(ctxt, sc);
            ctxt.commit();
        }
    }
}
