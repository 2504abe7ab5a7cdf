/*
 * Serves one VM certificate authority certificate, fixed by its ID, over REST: it reads the
 * certificate with the issuers above it, downloads the whole chain as PEM text, deletes it while
 * it is inactive, and lists the certificates below it. Each request method first resolves the
 * certificate, through the VM cert logic or the CA management service. It then asks the live VMCA
 * cache from the status checker for each certificate's active state. The shared web request helper
 * turns the certificates into DTOs. Viewing needs the class-level view permission, and deletion
 * also needs edit permission.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmCertLogic;
import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.certificates.management.CertificateAuthorityManagementService;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

/**
 * Single VM Cert
 *
 */
@PssPermissionRequired(PssPermission.VMA_CERTIFICATE_AUTHORITIES_VIEW)
public class VmCertificateResource extends PssSubResource {

	/**  ID */
	private final long certificateId;
	
	/** VMCA Status Checker */
	private final VmcaStatusChecker vmcaStatusChecker;

	/**
	 * Taken from the certificate logic in the constructor; it builds every DTO and the management
	 * service used for deletion and descendants.
	 */
	private final CertificateWebRequestHelper certificateWebRequestHelper;

	/**
	 * Constructor.
	 *
	 * @param resourceContext Resource Context
	 * @param vmcaStatusChecker VMCA Status
	 * @param certificateId Certificate ID
	 */
	protected VmCertificateResource(PssResourceContext resourceContext,
			VmcaStatusChecker vmcaStatusChecker, long certificateId) {
		super(resourceContext);
		// getLogic() is usable only after super(resourceContext) has stored the context, so this
		// line must come after the super call.
		certificateWebRequestHelper = getLogic().certificateLogic().getWebRequestHelper();
		this.vmcaStatusChecker = vmcaStatusChecker;
		this.certificateId = certificateId;
	}

	/**
	 * Get certificate
	 *
	 * @return VM Cert Adto
	 */
	@GET
	public VmCertificateAdto getCertificate() {
		VmCertLogic vmaCertLogic = getLogic().certificateLogic().vmCertLogic();
		PssVisit visit = getVisit();

		// The leaf is resolved first because its active state decides how every issuer in the
		// returned chain is labelled.
		StoredCertificate leaf = vmaCertLogic.fetchCertificate(certificateId);
		CertActiveState leafActiveState = vmcaStatusChecker.getVmca().getActiveFor(leaf);

		List<VmCertificateAdto> chain = null;

		// The loop below starts at index 1 and treats index 0 as the leaf already held, so a chain
		// of size 1 leaves chain null in the response.
		StoredCertificateChain scc = getLogic().certificateLogic().getCertificateChain(certificateId);
		if (scc.certs.size()>1) {
			// add certificates
			chain = new ArrayList<>();
			// Issuers inherit the leaf's status: with an ACTIVE leaf each issuer shows
			// ACTIVE_PARENT, and any other leaf state makes each issuer INACTIVE.
			CertActiveState chainActiveState = leafActiveState == CertActiveState.ACTIVE ? CertActiveState.ACTIVE_PARENT : CertActiveState.INACTIVE;
			for (int i=1;i<scc.certs.size();i++) {
				// Issuer DTOs get a null chain of their own, so the nesting is one level deep.
				chain.add(certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(visit, scc.certs.get(i),
						chainActiveState, null, StoredCertificateType.VMA_CA));
			}

		}

		return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(visit, leaf,
				leafActiveState, chain, StoredCertificateType.VMA_CA);
	}

	/**
	 * Generate certificates PEM file
	 *
	 * @return PEM file content
	 */
	@GET
	@Produces({MediaType.APPLICATION_OCTET_STREAM})
	@Path("/download")
	public Response downloadCert() {
		VmCertLogic vmaCertLogic = getLogic().certificateLogic().vmCertLogic();
		vmaCertLogic.fetchCertificate(certificateId);

		Logic logic = getLogic();
		StoredCertificateChain scc = logic.certificateLogic().getCertificateChain(certificateId);
		// A missing chain becomes a 404, wrapped in the failed-download response rather than
		// thrown bare.
		if (scc == null) {
			throw new WebApplicationException(createFailedFileDownloadResponse(Response.Status.NOT_FOUND));
		}

		StringBuilder sb = new StringBuilder();
		// PEM blocks are joined in the chain's own order with no separator added here, giving one
		// file that holds the full chain.
		for (StoredCertificate sc : scc.certs) {
			sb.append(CertificateUtil.certToPem(sc.getCertificate()));
		}
		// For certificate ID 42 the file is named "certificate-42.crt", and the download is
		// audited with the VM cert download template.
		return createFileDownloadResponse(sb.toString(), "certificate-" + certificateId + ".crt",
				AuditTemplateType.VM_CERT_DOWNLOADED);
	}

	/**
	 * Delete certificate
	 */
	@DELETE
	@PssPermissionRequired(PssPermission.VMA_CERTIFICATE_AUTHORITIES_EDIT)
	public void deleteCert() {
		VmCertLogic vmaCertLogic = getLogic().certificateLogic().vmCertLogic();
		StoredCertificate sc = vmaCertLogic.fetchCertificate(certificateId);
		CertActiveState activeState = vmcaStatusChecker.getVmca().getActiveFor(sc);
		// Only INACTIVE allows deletion, so a certificate in ACTIVE_PARENT state is refused with
		// 400 just like the active one.
		if (activeState != CertActiveState.INACTIVE) {
			throw badRequest("Cannot delete active VMCA certificate");
		}

		// Deletion goes through the VMCA management service with the caller's audit session rather
		// than through VmCertLogic.
		CertificateAuthorityManagementService certificateManagementService =
			certificateWebRequestHelper.buildManagementServiceForVmCa(getLogic());
		certificateManagementService.deleteCertificate(sc, getAuditSession());
	}

	/**
	 * get descendants of certificate
	 *
	 * @return List of VM Cert Adtos
	 */
	@GET
	@Path("/descendants")
	public List<VmCertificateAdto> getDescendants() {
		CertificateAuthorityManagementService certificateManagementService =
				certificateWebRequestHelper.buildManagementServiceForVmCa(getLogic());

		// This path resolves the certificate through the management service and maps a null result
		// to 404 itself.
		StoredCertificate certificate = certificateManagementService.fetch(certificateId);
		if (certificate == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}

		// The live cache is read once, and the same object judges the active state of every
		// descendant mapped below.
		var liveSigningCert = vmcaStatusChecker.getVmca();
		return certificateManagementService.getDescendants(certificate).stream().map(c -> {
			CertActiveState active = liveSigningCert.getActiveFor(c);
			return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(),
					c, active, null, StoredCertificateType.VMA_CA);
		}).toList();
	}

}
