/*
 * Compares the web server's old and new PKCS#12 certificate stores and writes at most one audit
 * entry describing the change. audit picks the case from whether each store is empty and what
 * decode can read from it. decode loads a store with its passphrase and returns the subject and
 * expiry of one certificate. Each entry is built from the audit session and handed to the audit
 * logic through log.
 */
package com.albenex.pss.manager.logic.audit;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

/**
 * Audits a change of the web server's TLS certificate (a PKCS#12 store): added, removed, or
 * replaced, with the subject names and expiry dates read from the stores.
 */
public class VdsCertificateChangeAuditHandler {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;

    private final VdsCertificate oldCertificate;

    private final VdsCertificate newCertificate;

    private final AuditSession auditSession;

    private record CertInfo(String dn, Date expiry) {
    }

    public VdsCertificateChangeAuditHandler(Logic logic, VdsCertificate oldCertificate, VdsCertificate newCertificate, AuditSession auditSession) {
        this.logic = logic;
        this.oldCertificate = oldCertificate;
        this.newCertificate = newCertificate;
        this.auditSession = auditSession;
    }

    public void audit() {
        // Old emptiness is checked first because it decides both the removed case and whether the
        // old store is read at all.
        boolean oldEmpty = isEmpty(oldCertificate);
        if (isEmpty(newCertificate)) {
            if (!oldEmpty) {
                log(AuditTemplateType.WEB_SERVER_UPDATED_SERVER_CERT_REMOVED);
            }
            // When both stores are empty nothing changed, so no entry is written.
            return;
        }
        CertInfo newInfo;
        try {
            newInfo = decode(newCertificate);
        } catch (GeneralSecurityException | IOException e) {
            // A new store that cannot be loaded ends the audit with the library's message, and the
            // old store is never read.
            log(AuditTemplateType.WEB_SERVER_UPDATED_FAILED_DECODE_PKCS12, e.getMessage());
            return;
        }
        if (newInfo == null) {
            // The store loaded but holds no X.509 certificate, so there is no subject or expiry to
            // report.
            log(AuditTemplateType.WEB_SERVER_UPDATED_SERVER_CERT_ADDED);
            return;
        }
        CertInfo oldInfo = null;
        if (!oldEmpty) {
            try {
                oldInfo = decode(oldCertificate);
            } catch (GeneralSecurityException | IOException e) {
                // An unreadable old store only logs a warning; oldInfo stays null, so the change
                // is audited as an addition.
                LOG.warn("Cannot read the previous web server certificate: %s", e.getMessage());
            }
        }
        if (oldInfo == null) {
            log(AuditTemplateType.WEB_SERVER_UPDATED_CERT_ADDED, newInfo.dn(), newInfo.expiry());
        } else {
            // The template takes its arguments in this order: new subject, old subject, new
            // expiry, old expiry.
            log(AuditTemplateType.WEB_SERVER_UPDATED_CERT_UPDATED, newInfo.dn(), oldInfo.dn(), newInfo.expiry(), oldInfo.expiry());
        }
    }

    private static boolean isEmpty(VdsCertificate certificate) {
        return certificate == null || certificate.isEmpty();
    }

    /**
     * The subject and expiry of the certificate under the store's alias (or the first one in the
     * store); null if the store holds no X.509 certificate.
     */
    private static CertInfo decode(VdsCertificate certificate) throws GeneralSecurityException, IOException {
        byte[] passphrase = certificate.getPassphrase();
        // ISO-8859-1 turns each passphrase byte into the char of the same value, for example 0xE9
        // into 'é'; a null passphrase becomes an empty password.
        char[] password = passphrase == null ? new char[0] : new String(passphrase, StandardCharsets.ISO_8859_1).toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(certificate.getCertificate()), password);
        String alias = certificate.getAlias();
        Certificate cert = alias != null ? store.getCertificate(alias) : null;
        // A null alias, or an alias that names no entry in the store, falls back to scanning.
        if (cert == null) {
            // The first alias in the store's enumeration order that yields a certificate is used.
            for (String a : Collections.list(store.aliases())) {
                cert = store.getCertificate(a);
                if (cert != null) {
                    break;
                }
            }
        }
        if (cert instanceof X509Certificate x509) {
            return new CertInfo(x509.getSubjectX500Principal().getName(), x509.getNotAfter());
        }
        return null;
    }

    private void log(AuditTemplateType type, Object... args) {
        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), type, args);
    }
}
