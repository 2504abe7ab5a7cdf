/*
 * Holds the settings that make one certificate authority differ from another: the stored
 * certificate type it manages, a description used in audit log text, root and minimum validity
 * lengths, the types in its tree, and the audit event types for manual creation, automatic
 * creation and import. Two factories build the footage signing and VMA CA variants.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.time.Duration;
import java.util.Set;

/**
 * minimumDuration is added to the current time when looking up a live root, so a root expiring
 * sooner is not used for signing; typesInTree selects what deleteAllPrivateKeys removes.
 */
public record CertificateAuthorityContext(
    StoredCertificateType type,
    String description,
    Duration rootDuration,
    Duration minimumDuration,
    Set<StoredCertificateType> typesInTree,
    AuditEntry.EventType manualCreateEvent,
    AuditEntry.EventType autoCreateEvent,
    AuditEntry.EventType importEvent
)  {

    /**
     * Both durations are whole days, each read from its own init setting.
     */
    public static CertificateAuthorityContext forFootageSigning(InitSettings initSettings) {
        return new CertificateAuthorityContext(
            StoredCertificateType.FOOTAGE_SIGNING_CA,
            "footage signing",
            Duration.ofDays(initSettings.getFootageSigningCaCertificateLengthDays()),
            Duration.ofDays(initSettings.getFootageSigningCaMinimumCertificateLengthDays()),
            StoredCertificateType.FOOTAGE_SIGNING_CERT_TYPES,
            AuditEntry.EventType.VM_CERT_CREATED_MANUAL,
            AuditEntry.EventType.VM_CERT_CREATED_AUTO,
            AuditEntry.EventType.VM_CERT_IMPORTED
        );
    }

    /**
     * Same shape as the footage signing factory, with VMA types, VMA day settings and VMA audit
     * events.
     */
    public static CertificateAuthorityContext forVmaCa(InitSettings initSettings) {
        return new CertificateAuthorityContext(
            StoredCertificateType.VMA_CA,
            "VMA CA",
            Duration.ofDays(initSettings.getVmaCaCertificateLengthDays()),
            Duration.ofDays(initSettings.getVmaCaMinimumCertificateLengthDays()),
            StoredCertificateType.VMA_CERT_TYPES,
            AuditEntry.EventType.VMA_CERT_CREATED_MANUAL,
            AuditEntry.EventType.VMA_CERT_CREATED_AUTO,
            AuditEntry.EventType.VMA_CERT_IMPORTED
        );
    }
}
