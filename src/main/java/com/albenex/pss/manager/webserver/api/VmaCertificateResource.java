/*
 * Serves one stored VMA CA certificate by id: reads it as a DTO with its issuer chain, downloads
 * the whole chain as PEM, and deletes it. Every handler first calls fetch, so an unknown id
 * answers 404 before any other work is done. The active state comes from the live certificate
 * cache of the VMA logic, while the chain comes from the general certificate logic under the same
 * id. Deleting needs the edit permission on top of the class-wide view permission, and is refused
 * for any certificate the live cache does not report as INACTIVE.
 */
package com.albenex.pss.manager.webserver.api;

import java.util.ArrayList;
import java.util.List;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.LiveCertificateCache;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmaCertLogic;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.certificates.management.CertificateAuthorityManagementService;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.repositories.PssDatabaseContextProviderImpl;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/**
 * One VM agency CA certificate (/…/vma-certificates/{id}): read with its chain, download as PEM,
 * delete when it is not active, in the same way as {@link VmCertificateResource} with the live
 * state of the VMA CA.
 */
@PssPermissionRequired(PssPermission.VMA_CERTIFICATE_AUTHORITIES_VIEW)
public class VmaCertificateResource extends PssSubResource {

    private final long certificateId;
    private final CertificateWebRequestHelper certificateWebRequestHelper;

    protected VmaCertificateResource(PssResourceContext resourceContext, long certificateId) {
        super(resourceContext);
        this.certificateId = certificateId;
        // The helper is looked up once per resource and reused for the leaf DTO and every chain
        // DTO.
        this.certificateWebRequestHelper = getLogic().certificateLogic().getWebRequestHelper();
    }

    /**
     * Returns the certificate or throws 404; this is the only existence check the handlers make.
     */
    private StoredCertificate fetch() {
        StoredCertificate sc = getLogic().certificateLogic().vmaCertLogic().fetchCertificate(certificateId);
        if (sc == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        return sc;
    }

    @GET
    public VmCertificateAdto getCertificate() {
        StoredCertificate leaf = fetch();
        LiveCertificateCache live = getLogic().certificateLogic().vmaCertLogic().getLiveCertificate();
        CertActiveState leafActiveState = live.getActiveFor(leaf);
        // Stays null when the certificate has no issuers, so the DTO then carries no chain.
        List<VmCertificateAdto> chain = null;
        StoredCertificateChain scc = getLogic().certificateLogic().getCertificateChain(certificateId);
        // The loop below starts at index 1 because index 0 is treated as the leaf, which is built
        // separately; a chain of size 1 holds only the leaf.
        if (scc != null && scc.certs.size() > 1) {
            chain = new ArrayList<>();
            // Issuers of an active leaf are marked ACTIVE_PARENT, and for any other leaf state
            // they are INACTIVE. For example, an ACTIVE leaf with a chain of 3 gives two
            // ACTIVE_PARENT entries.
            CertActiveState chainActiveState = leafActiveState == CertActiveState.ACTIVE ? CertActiveState.ACTIVE_PARENT : CertActiveState.INACTIVE;
            for (int i = 1; i < scc.certs.size(); i++) {
                // Issuer DTOs get a null chain of their own, so the chain stays one level deep.
                chain.add(certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), scc.certs.get(i),
                        chainActiveState, null, StoredCertificateType.VMA_CA));
            }
        }
        return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), leaf, leafActiveState, chain,
                StoredCertificateType.VMA_CA);
    }

    @GET
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    @Path("/download")
    public Response downloadCert() {
        // Called only for its 404 check; the returned certificate is not needed here.
        fetch();
        StoredCertificateChain scc = getLogic().certificateLogic().getCertificateChain(certificateId);
        if (scc == null) {
            // A missing chain gives a failed file-download response rather than a plain 404.
            throw new WebApplicationException(createFailedFileDownloadResponse(Response.Status.NOT_FOUND));
        }
        StringBuilder sb = new StringBuilder();
        // Every certificate in the chain, the leaf included, is written in chain order, one PEM
        // block after another; id 42 downloads as vma-certificate-42.crt.
        for (StoredCertificate sc : scc.certs) {
            sb.append(CertificateUtil.certToPem(sc.getCertificate()));
        }
        return createFileDownloadResponse(sb.toString(), "vma-certificate-" + certificateId + ".crt", AuditTemplateType.VM_CERT_DOWNLOADED);
    }

    @DELETE
    @PssPermissionRequired(PssPermission.VMA_CERTIFICATE_AUTHORITIES_EDIT)
    public void deleteCert() {
        StoredCertificate sc = fetch();
        VmaCertLogic vmaCertLogic = getLogic().certificateLogic().vmaCertLogic();
        // Any state other than INACTIVE, such as ACTIVE, blocks the delete with a bad request.
        if (vmaCertLogic.getLiveCertificate().getActiveFor(sc) != CertActiveState.INACTIVE) {
            throw badRequest("Cannot delete active VMA CA certificate");
        }
        // A new management service is built for each call over a database context for the current
        // logic, and the deletion is recorded in the caller's audit session.
        new CertificateAuthorityManagementService(StoredCertificateType.VMA_CA, new PssDatabaseContextProviderImpl(getLogic()), vmaCertLogic)
                .deleteCertificate(sc, getAuditSession());
    }
}
