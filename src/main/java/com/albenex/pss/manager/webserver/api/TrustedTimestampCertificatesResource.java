/*
 * Serves the CA certificates trusted for recording timestamps as web API JSON, and lets editors
 * import or delete them. Each endpoint gets its data from the certificate logic, and the web
 * request helper builds each DTO with the caller's visit. Lookups by id go through
 * findCertificate, which answers 404 for unknown ids. Path ids must be digits, so other values
 * never reach these methods. A failed import is logged and turned into an error key built from the
 * failure reason.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.certificates.TrustedTimestampCertLogic;
import com.albenex.pss.manager.logic.certificates.TrustedTimestampCertLogicException;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.webserver.api.dto.TrustedTimestampCertificateAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.stream.Collectors;

import static com.albenex.pss.manager.auth.PssPermission.TRUSTED_TIMESTAMP_CA_POLICY_EDIT;
import static com.albenex.pss.manager.auth.PssPermission.TRUSTED_TIMESTAMP_CA_POLICY_VIEW;

/**
 * The CA certificates trusted for the timestamps of recordings: list, import (one certificate or a
 * chain, optionally as a dry run that only checks it) and delete.
 */
@PssPermissionRequired(TRUSTED_TIMESTAMP_CA_POLICY_VIEW)
public class TrustedTimestampCertificatesResource extends PssSubResource {
	private static final Log LOG = Log.makeLog();

	public TrustedTimestampCertificatesResource(PssResourceContext resourceContext) {
		super(resourceContext);
	}

	/**
	 * Both accessors fetch from getLogic on each call rather than keeping a reference.
	 */
	private TrustedTimestampCertLogic certLogic() {
		return getLogic().certificateLogic().trustedTimestampCertLogic();
	}

	private CertificateWebRequestHelper helper() {
		return getLogic().certificateLogic().getWebRequestHelper();
	}

	@GET
	public List<TrustedTimestampCertificateAdto> getCertificates() {
		return certLogic().getAllCertificates().stream()
				.map(sc -> helper().createTrustedTimestampCertificateAdtoFromStoredCertificate(getVisit(), sc))
				.collect(Collectors.toList());
	}

	@GET
	@Path("/{certificateId:\\d+}")
	public TrustedTimestampCertificateAdto getCertificate(@PathParam("certificateId") long certificateId) {
		return helper().createTrustedTimestampCertificateAdtoFromStoredCertificate(getVisit(), findCertificate(certificateId));
	}

	/** Imports the certificate (PEM or DER, one or a chain) in the body; with dryRun it is only checked. */
	@POST
	@Path("upload")
	@Consumes("application/octet-stream")
	@PssPermissionRequired(TRUSTED_TIMESTAMP_CA_POLICY_EDIT)
	public TrustedTimestampCertificateAdto uploadCertificate(@QueryParam("dryRun") boolean dryRun, byte[] certificateBytes) {
		// An empty body is refused before the logic sees it; dryRun is false when the query
		// parameter is absent.
		if (certificateBytes == null || certificateBytes.length == 0) {
			throw noData();
		}
		try {
			// The same kind of DTO is returned for a dry run as for a real import.
			StoredCertificate sc = certLogic().importCertificate(dryRun, certificateBytes, getAuditSession());
			return helper().createTrustedTimestampCertificateAdtoFromStoredCertificate(getVisit(), sc);
		} catch (TrustedTimestampCertLogicException e) {
			LOG.error(e, "Certificate not suitable for import: %s (%s)", e.getReason(), e.getMessage());
			// The key is errorCertificateImport followed by the reason, or the bare prefix when
			// the reason is null; for example, a reason X gives errorCertificateImportX.
			throw new PssWebApplicationException("errorCertificateImport" + (e.getReason() == null ? "" : e.getReason()));
		}
	}

	@DELETE
	@Path("/{certificateId:\\d+}")
	@PssPermissionRequired(TRUSTED_TIMESTAMP_CA_POLICY_EDIT)
	public void deleteCertificate(@PathParam("certificateId") long certificateId) {
		// Looking the certificate up first makes an unknown id answer 404 instead of reaching
		// deleteCertificate.
		certLogic().deleteCertificate(findCertificate(certificateId), getAuditSession());
	}

	/**
	 * Returns the stored certificate or throws 404, so callers never receive null.
	 */
	private StoredCertificate findCertificate(long certificateId) {
		StoredCertificate sc = certLogic().getCertificate(certificateId);
		if (sc == null) {
			throw new WebApplicationException(Response.Status.NOT_FOUND);
		}
		return sc;
	}
}
