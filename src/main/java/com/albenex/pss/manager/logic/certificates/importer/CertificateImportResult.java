package com.albenex.pss.manager.logic.certificates.importer;

import com.albenex.pss.manager.model.security.StoredCertificate;

import java.security.PrivateKey;
import java.util.List;

/**
 * What an import produced: the certificates to store (leaf first), the parsed copies that replace
 * stored ones (deltas), the private key that came with the leaf, the leaf's subject and the kind of
 * import.
 */
public record CertificateImportResult(List<StoredCertificate> certificates, List<StoredCertificate> deltaCertificates,
        PrivateKey privateKey, String subjectName, ImportType importType) {
}
