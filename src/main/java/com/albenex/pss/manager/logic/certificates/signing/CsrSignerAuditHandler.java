package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.AuditLogic;

import java.security.cert.X509Certificate;

/**
 * Audits a certificate issued from a CSR: its serial number, subject and issuer, and the site it
 * was issued for when there is one.
 */
public class CsrSignerAuditHandler {

    private final AuditLogic auditLogic;

    private final AuditEntryBuilder auditEntryBuilder;

    private final AuditTemplateType auditTemplateType;

    private final String siteName;

    public CsrSignerAuditHandler(AuditLogic auditLogic, AuditEntryBuilder auditEntryBuilder, AuditTemplateType auditTemplateType,
            String siteName) {
        this.auditLogic = auditLogic;
        this.auditEntryBuilder = auditEntryBuilder;
        this.auditTemplateType = auditTemplateType;
        this.siteName = siteName;
    }

    /**
     * The site template names the site before subject and issuer; the others name it last.
     */
    public void audit(X509Certificate certificate) {
        String site = siteName == null ? "" : siteName;
        if (auditTemplateType == AuditTemplateType.SITE_VMCA_CERTIFICATE_CREATED) {
            auditLogic.logAudit(auditEntryBuilder, auditTemplateType, certificate.getSerialNumber(), site,
                    certificate.getSubjectX500Principal(), certificate.getIssuerX500Principal());
        } else {
            auditLogic.logAudit(auditEntryBuilder, auditTemplateType, certificate.getSerialNumber(), certificate.getSubjectX500Principal(),
                    certificate.getIssuerX500Principal(), site);
        }
    }
}
