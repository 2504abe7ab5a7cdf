/*
 * Turns the PKCS#12 bytes and passphrase of a certificate into a newly loaded key store, one per
 * call.
 */
package com.albenex.pss.manager.model.vds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * Loads the PKCS#12 key store of a web server certificate ({@link VdsCertificate}).
 */
public final class VdsKeyStore {

    private VdsKeyStore() {
    }

    public static KeyStore createKeyStore(byte[] pkcs12, char[] passphrase)
            throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        // Throws IOException when the passphrase is wrong or the bytes are not a valid PKCS#12
        // file.
        ks.load(new ByteArrayInputStream(pkcs12), passphrase);
        return ks;
    }
}
