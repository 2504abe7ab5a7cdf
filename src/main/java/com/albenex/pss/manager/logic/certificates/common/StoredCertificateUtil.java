package com.albenex.pss.manager.logic.certificates.common;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredPrivateKey;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns stored certificates into JDK objects: a chain into X.509 certificates, and a certificate's
 * stored (encrypted) private key into a private key.
 */
public final class StoredCertificateUtil {

    private StoredCertificateUtil() {
    }

    /** The chain's certificates decoded, leaf first. */
    public static List<X509Certificate> convertStoredCertificateChainToX509(StoredCertificateChain chain) throws GeneralSecurityException {
        List<X509Certificate> result = new ArrayList<>(chain.certs.size());
        for (StoredCertificate sc : chain.certs) {
            result.add(CertificateUtil.decodeCert(sc.getCertificate()));
        }
        return result;
    }

    /**
     * Decrypts the certificate's stored private key with the encryptor's current key.
     */
    public static PrivateKey getPrivateKeyFromStoredCertificate(KeyEncryptor encryptor, StoredCertificate certificate)
            throws KeyInvalidException, ScrambleKeyMissingException, GeneralSecurityException, DecryptionFailureException {
        StoredPrivateKey spk = certificate.getPrivateKey();
        if (spk == null) {
            throw new GeneralSecurityException("Certificate has no private key");
        }
        return CertificateUtil.decodePrivateKey(encryptor.decryptBytes(spk.getScrambledPrivateKey()), spk.getPrivateKeyAlgorithm());
    }
}
