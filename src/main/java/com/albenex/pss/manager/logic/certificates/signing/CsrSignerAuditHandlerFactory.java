/*
 * Builds a CsrSignerAuditHandler for each signing scenario, pairing the shared AuditLogic with a
 * pre-filled system-session AuditEntryBuilder, an audit template and an optional site name. Device
 * scenarios attach the device and audit location to the entry, and the app scenario attaches the
 * client id. Site scenarios leave the entry bare and pass the site name as the last argument
 * instead, and null is passed where no site applies. A new handler and builder are created on
 * every call, so no entry is shared between signings.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.AuditLogic;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;

public class CsrSignerAuditHandlerFactory {
    private final AuditLogic auditLogic;

    public CsrSignerAuditHandlerFactory(AuditLogic auditLogic) {
        this.auditLogic = auditLogic;
    }

    /**
     * This method starts from create(AuditSession.SYSTEM) and uses withAffectedDevice, whereas the
     * footage-signing variant uses createWithSystemSession and withSafeAffectedDevice.
     */
    public CsrSignerAuditHandler getForLocalDevice(Device device, AuditLocation auditLocation) {
        return new CsrSignerAuditHandler(
                auditLogic,
                AuditEntryBuilder.create(AuditSession.SYSTEM)
                        .withAffectedDevice(device)
                        .withLocation(auditLocation),
                AuditTemplateType.VMA_DEVICE_CLIENT_CERT_CREATED,
                null
        );
    }

    /**
     * DeviceAtSiteCertificateSigner uses this; the site name travels in the fourth argument rather
     * than on the entry.
     */
    public CsrSignerAuditHandler getForSite(String siteName) {
        return new CsrSignerAuditHandler(
                auditLogic,
                AuditEntryBuilder.create(AuditSession.SYSTEM),
                AuditTemplateType.VMA_DEVICE_CLIENT_CERT_CREATED_FOR_SITE,
                siteName
        );
    }

    /**
     * AppCertificateSigner's local route uses this, so the entry records the requesting client id.
     */
    public CsrSignerAuditHandler getForLocalTransferAgent(String clientId) {
        return new CsrSignerAuditHandler(
                auditLogic,
                AuditEntryBuilder.create(AuditSession.SYSTEM)
                        .withClient(clientId),
                AuditTemplateType.VMA_APP_CLIENT_CERT_CREATED,
                null
        );
    }

    /**
     * The site-signing and site footage CA variants differ only in template, and both carry the
     * site name.
     */
    public CsrSignerAuditHandler getForSiteSigning(String siteName) {
        return new CsrSignerAuditHandler(
                auditLogic,
                AuditEntryBuilder.createWithSystemSession(),
                AuditTemplateType.VMA_SITE_SIGNING_CERT_CREATED,
                siteName
        );
    }

    public CsrSignerAuditHandler getForFootageSigningDevice(Device device, AuditLocation auditLocation) {
        return new CsrSignerAuditHandler(
                auditLogic,
                AuditEntryBuilder.createWithSystemSession()
                        .withSafeAffectedDevice(device)
                        .withLocation(auditLocation),
                AuditTemplateType.DEVICE_SIGNING_CERTIFICATE_CREATED,
                null);
    }

    public CsrSignerAuditHandler getForSiteFootageSigningCa(String siteName) {
        return new CsrSignerAuditHandler(
                auditLogic,
                AuditEntryBuilder.createWithSystemSession(),
                AuditTemplateType.SITE_VMCA_CERTIFICATE_CREATED,
                siteName
        );
    }
}
