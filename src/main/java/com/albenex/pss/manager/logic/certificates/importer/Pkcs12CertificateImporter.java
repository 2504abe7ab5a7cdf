/*
 * Imports a PKCS#12 bundle holding a CA certificate chain and its private key. tryImport decodes
 * the bundle with the configured password and returns null only when the bytes are not PKCS#12, so
 * other importers can try them. It then verifies the first certificate as an active CA, checks the
 * key and the chain, and encrypts the key through KeyEncryptor. Finally it builds
 * StoredCertificate entries with each one's issuer pointing up the chain, using already stored
 * intermediates as issuers where their thumbprint is known.
 */
package com.albenex.pss.manager.logic.certificates.importer;

import com.albenex.pss.manager.logic.certificates.CertificateChainWithKey;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class Pkcs12CertificateImporter implements CertificateImporter {
    private final KeyEncryptor keyEncryptor;
    private final CertificateVerifier verifier;
    private final StoredCertificateType storedCertificateType;
    /**
     * Used for every decode; it must not be null, because parse calls toCharArray on it.
     */
    private final String password;
    private final PssHibernateThreadContext ctxt;

    public Pkcs12CertificateImporter(CertificateVerifier verifier, StoredCertificateType storedCertificateType, KeyEncryptor keyEncryptor, String password, PssHibernateThreadContext ctxt) {
        this.keyEncryptor = keyEncryptor;
        this.verifier = verifier;
        this.storedCertificateType = storedCertificateType;
        this.password = password;
        this.ctxt = ctxt;
    }

    @Override
    public CertificateImportResult tryImport(byte[] certificateBytes) throws GeneralSecurityException, CertificateImportException, ScrambleKeyMissingException {

        CertificateChainWithKey pkcs12 = parse(certificateBytes, password);
        if (pkcs12 == null) {
            return null;
        }

        // A file that decodes as PKCS#12 but holds no certificates throws instead of returning
        // null, so the service stops rather than trying other importers.
        if (pkcs12.certificates == null || pkcs12.certificates.isEmpty()) {
            throw new CertificateImportException(CertificateImportException.CertificateImportExceptionReason.NO_CERTIFICATES, "No certificates were found in the imported p12");
        }

        // Extract certificates and check types
        X509Certificate leaf = pkcs12.certificates.get(0);

        // The leaf certificate is verified as an active CA certificate
        verifier.verifyCertificate(leaf, ImportType.ACTIVE_CA);

        // All checks run before makeStoredPrivateKey, so a rejected bundle never gets its key
        // encrypted.
        verifier.verifyPrivateKey(pkcs12.privateKey);

        verifier.fixupAndVerifyChain(pkcs12.certificates);

        StoredPrivateKey privateKey = makeStoredPrivateKey(pkcs12.privateKey);
        ArrayList<StoredCertificate> certificates = new ArrayList<>();
        // Only the first certificate gets the encrypted private key and true as the last argument;
        // the chain entries below get null and false.
        certificates.add(new StoredCertificate(storedCertificateType, null, leaf, privateKey, null, true));

        // Tracks the certificate whose issuer is set in the next loop step.
        StoredCertificate lastCertificate = certificates.get(0);
        for (int i = 1 ; i < pkcs12.certificates.size() ; i++) {
            String thumbprint = CertificateUtil.createThumbprint(pkcs12.certificates.get(i).getEncoded());
            StoredCertificate existingCert = ctxt.db.certificates.findByThumbprint(thumbprint);
            StoredCertificate chainCertificate = new StoredCertificate(storedCertificateType, null, pkcs12.certificates.get(i), null, null, false);
            // For example, with a chain of leaf, intermediate A and a root: if A is unknown and
            // the root is stored, the leaf's issuer is the new A entry and A's issuer is the
            // stored root entity.
            if (existingCert == null) {
                // This intermediate isn't known yet - make our certificate chain and add
                lastCertificate.setIssuer(chainCertificate);
                lastCertificate = chainCertificate;
            } else {
                lastCertificate.setIssuer(existingCert);
                lastCertificate = existingCert;
            }

            // The new entry is added even when a stored one exists. The service's consolidation
            // later swaps it for the stored entity by thumbprint.
            certificates.add(chainCertificate);

        }

        // The deltas are null here; CertificateImportService.consolidateDuplicates fills them in.
        return new CertificateImportResult(certificates, null, pkcs12.privateKey, leaf.getSubjectX500Principal().getName(), ImportType.ACTIVE_CA);
    }


    private CertificateChainWithKey parse(byte[] certificateBytes, String password) throws GeneralSecurityException {
        try {
            return CertificateUtil.decodeP12(certificateBytes, password.toCharArray());
        } catch (CertificateUtil.DecodeP12Exception p12e) {

            // A decode failure on bytes that are not valid PKCS#12 means "not this format"; a
            // failure on a real PKCS#12 file, such as a wrong password, is rethrown.
            if (!p12e.isValidP12()) {
                return null;
            }

            throw p12e;
        }
    }

    private StoredPrivateKey makeStoredPrivateKey(PrivateKey privateKey) throws GeneralSecurityException, ScrambleKeyMissingException {
        try {
            return new StoredPrivateKey(StoredPrivateKeyType.CERTIFICATE, keyEncryptor, privateKey);
        } catch (EncryptionKeyException | EncryptionFailureException e) {
            // Encryption failures are wrapped so that callers only deal with
            // GeneralSecurityException.
            throw new GeneralSecurityException("Error during encryption of the private key", e);
        }
    }

}
