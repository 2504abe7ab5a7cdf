package com.albenex.pss.manager.logic.certificates.importer;

import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.util.List;

/**
 * The importers tried in turn on an uploaded certificate file: PKCS#12 (a CA with its key) first,
 * then a single certificate (a trust root).
 */
public class CertificateImporterFactory {

    private final CertificateVerifier verifier;

    private final StoredCertificateType type;

    private final KeyEncryptor keyEncryptor;

    private final String password;

    private final PssHibernateThreadContext ctxt;

    public CertificateImporterFactory(CertificateVerifier verifier, StoredCertificateType type, KeyEncryptor keyEncryptor, String password,
            PssHibernateThreadContext ctxt) {
        this.verifier = verifier;
        this.type = type;
        this.keyEncryptor = keyEncryptor;
        this.password = password;
        this.ctxt = ctxt;
    }

    public List<CertificateImporter> getImporters() {
        return List.of(
                new Pkcs12CertificateImporter(verifier, type, keyEncryptor, password == null ? "" : password, ctxt),
                new SingleCertificateImporter(verifier, type));
    }
}
