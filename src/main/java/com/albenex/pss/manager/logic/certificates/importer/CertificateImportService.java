/*
 * Imports a certificate file in two steps. First, tryImport offers the bytes to each importer from
 * the factory in order and takes the first non-null result. It then checks every parsed
 * certificate against the database by thumbprint. A known certificate is replaced in the list by
 * its stored entity, and the parsed copy is kept as a delta. Afterwards processAndPersist merges
 * each delta's private key and types into the matching stored entity and hands the whole list to
 * CertificatePersister, so it expects a result that has been through tryImport.
 */
package com.albenex.pss.manager.logic.certificates.importer;

import com.albenex.pss.manager.logic.certificates.CertificatePersister;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Service for importing certificates.
 * Handles format detection and import orchestration.
 */
public class CertificateImportService {
    private final CertificateImporterFactory certificateImporterFactory;
    /**
     * Used both for thumbprint lookups during consolidation and by the persister when saving.
     */
    private final PssHibernateThreadContext ctxt;

    public CertificateImportService(CertificateImporterFactory certificateImporterFactory, PssHibernateThreadContext ctxt) {
        this.certificateImporterFactory = certificateImporterFactory;
        this.ctxt = ctxt;
    }

    /**
     * Attempts to import certificates from the given bytes, auto-detecting the format.
     *
     * @param certificateBytes The raw certificate file bytes
     * @return The import result with duplicates consolidated
     * @throws CertificateImportException   if the format is not recognised or parsing/validation fails
     * @throws GeneralSecurityException     if encryption fails
     * @throws ScrambleKeyMissingException  if the scramble key is required but not available
     */
    public CertificateImportResult tryImport(byte[] certificateBytes)
            throws CertificateImportException, GeneralSecurityException, ScrambleKeyMissingException {

        CertificateImportResult result = attemptImport(certificateBytes);

        // Null means every importer returned null. The importers shown return null only when they
        // cannot parse the bytes at all, so this reports an unknown format rather than bad
        // content.
        if (result == null) {
            throw new CertificateImportException(
                    CertificateImportException.CertificateImportExceptionReason.FILE_PARSE_FAIL,
                    "Unrecognised certificate file type");
        }

        return consolidateDuplicates(result);
    }

    /**
     * Attempts to import the certificate using all available importers.
     */
    private CertificateImportResult attemptImport(byte[] certificateBytes)
            throws CertificateImportException, GeneralSecurityException, ScrambleKeyMissingException {

        List<CertificateImporter> importers = certificateImporterFactory.getImporters();

        // Order matters: the first importer that recognises the bytes wins, and an exception from
        // any importer ends the loop at once without trying the rest.
        for (CertificateImporter importer : importers) {
            CertificateImportResult result = importer.tryImport(certificateBytes);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * Consolidates duplicate certificates in the import result.
     */
    private CertificateImportResult consolidateDuplicates(CertificateImportResult result)
            throws CertificateImportException {

        ArrayList<StoredCertificate> consolidatedList = new ArrayList<>();
        ArrayList<StoredCertificate> deltaCertificates = new ArrayList<>();

        for (int i = 0; i < result.certificates().size(); i++) {
            StoredCertificate certificate = result.certificates().get(i);
            StoredCertificate existing = ctxt.db.certificates.findByThumbprint(certificate.getThumbprint());

            if (existing != null) {
                // A withdrawn stored copy never causes a rejection; its entity is reused below.
                if (existing.getWithdrawnDate() == null) {
                    // For example, re-importing an active CA certificate whose stored copy has no
                    // private key passes, so the key can be attached to it later. An active
                    // trust-root duplicate, or any active duplicate that already has a key, is
                    // refused.
                    if (result.importType() == ImportType.TRUST_ROOT || existing.getPrivateKey() != null) {
                        throw new CertificateImportException(
                                CertificateImportException.CertificateImportExceptionReason.DUPLICATE,
                                "This certificate has already been imported");
                    }
                }
                // The stored entity takes the parsed certificate's place at the same index, so
                // chain order is kept. The parsed copy goes to the deltas because it carries the
                // new key and types.
                consolidatedList.add(existing);
                deltaCertificates.add(certificate);
            } else {
                consolidatedList.add(certificate);
            }
        }

        // The private key, subject name and import type pass through unchanged; only the two lists
        // are rebuilt.
        return new CertificateImportResult(consolidatedList, deltaCertificates,
                result.privateKey(), result.subjectName(), result.importType());
    }

    /**
     * Processes and persists the import result.
     *
     * @param result    The import result to process
     * @param cleanupDb Callback for DB cleanup, passed to the certificate persister
     */
    public void processAndPersist(CertificateImportResult result,
                                  BiConsumer<PssHibernateThreadContext, List<StoredCertificate>> cleanupDb) {

        // Must run before persisting so that the stored entities already carry the delta's key and
        // types when they are saved.
        updateExistingCertificatesWithChanges(result);

        CertificatePersister certificatePersister = new CertificatePersister(ctxt, cleanupDb);
        certificatePersister.persistCertificates(result.certificates());
    }

    /**
     * Updates the certificates in the result with any changes related to existing certificates.
     */
    private static void updateExistingCertificatesWithChanges(CertificateImportResult result) {
        // The deltas can be null when a result did not come through consolidation, since the
        // importers create results with null deltas.
        if (result.deltaCertificates() != null && !result.deltaCertificates().isEmpty()) {
            result.deltaCertificates().forEach(deltaCert -> {
                // Matches by thumbprint; after consolidation the certificate at that thumbprint is
                // the stored entity, so the changes land on the database object.
                result.certificates().stream()
                        .filter(cert -> cert.getThumbprint().equals(deltaCert.getThumbprint()))
                        .findFirst()
                        .ifPresent(cert -> {
                            // A delta with a key marks the stored certificate as issuing and gives
                            // it that key; a delta without a key only adds its types.
                            if (deltaCert.getPrivateKey() != null) {
                                cert.setIssuing(true);
                                cert.setPrivateKey(deltaCert.getPrivateKey());
                            }
                            cert.getTypes().addAll(deltaCert.getTypes());
                        });
            });
        }
    }
}
