package com.albenex.pss.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Loading keys and certificates from their encoded forms.
 */
public class CertUtil {

    /** An RSA private key from its PKCS#8 encoding. */
    public static PrivateKey loadPrivateKey(byte[] pkcs8) throws GeneralSecurityException {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    /** The certificates of a chain, PEM or DER encoded, in the order given. */
    public static Certificate[] loadCertificateChain(byte[] encoded) throws IOException, CertificateException {
        if (encoded == null) {
            throw new IOException("No certificate chain");
        }
        return CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(encoded))
                .toArray(new Certificate[0]);
    }

    /** A certificate, PEM or DER encoded. */
    public static X509Certificate loadCert(byte[] encoded) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
    }
}
