/*
 * Imports a single X.509 certificate as a trust root. It decodes the bytes and returns null if
 * decoding fails, so other importers can try them. The certificate is then verified as a trust
 * root and wrapped in a one-entry result with no private key, no issuer and no deltas.
 */
package com.albenex.pss.manager.logic.certificates.importer;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.List;

public class SingleCertificateImporter implements CertificateImporter {
    private final CertificateVerifier verifier;
    private final StoredCertificateType type;

    public SingleCertificateImporter(CertificateVerifier verifier, StoredCertificateType type) {
        this.verifier = verifier;
        this.type = type;
    }

    @Override
    public CertificateImportResult tryImport(byte[] certificateBytes) throws CertificateImportException, CertificateEncodingException {

        X509Certificate certificate = parse(certificateBytes);

        if (certificate == null) {
            return null;
        }

        verifier.verifyCertificate(certificate, ImportType.TRUST_ROOT);

        // List.of gives an immutable list. CertificateImportService copies the entries into new
        // lists during consolidation rather than changing this one.
        return new CertificateImportResult(List.of(new StoredCertificate(type, null, certificate, null, null, false)), null, null, certificate.getSubjectX500Principal().getName(), ImportType.TRUST_ROOT);
    }

    private X509Certificate parse(byte[] certificateBytes) {
        try {
            return CertificateUtil.decodeCert(certificateBytes);
        } catch (GeneralSecurityException e) {
            // Any GeneralSecurityException counts as "not this format", so a malformed certificate
            // shows up as an unrecognised file type rather than a parse error.
            return null;
        }
    }
}
