package com.albenex.pss.manager.logic.certificates.importer;

import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;

import java.security.GeneralSecurityException;

/**
 * Reads one kind of certificate file. Returns null when the bytes are not of its kind, so the next
 * importer can try them.
 */
public interface CertificateImporter {

    CertificateImportResult tryImport(byte[] certificateBytes) throws GeneralSecurityException, CertificateImportException, ScrambleKeyMissingException;
}
