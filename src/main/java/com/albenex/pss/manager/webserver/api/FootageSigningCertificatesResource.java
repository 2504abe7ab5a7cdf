/*
 * Serves the REST endpoints for footage-signing CA certificates: listing them, creating a root CA,
 * building a default subject, and a two-step upload-then-import of a certificate file. The listing
 * joins two sources: the live certificate cache, which gives the active chain and each
 * certificate's active state, and the stored certificates of type FOOTAGE_SIGNING_CA. Upload keeps
 * the raw bytes in the HTTP session under "vmca" and only runs a dry-run import. Upload must
 * therefore come before import, which reads those bytes back and may commit them. Each certificate
 * returned is turned into a VmCertificateAdto by the shared web request helper.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.logic.certificates.CertificateProvider;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.FootageSigningCertLogic;
import com.albenex.pss.manager.logic.certificates.LiveCertificateCache;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.certificates.create.CertificateCreateException;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.repositories.PssDatabaseContextProviderImpl;
import com.albenex.pss.manager.webserver.api.dto.CertificateImportRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CertificateImportResultAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCaCreateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCaImportRemoteAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.SortedList;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static com.albenex.pss.manager.auth.PssPermission.FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_EDIT;
import static com.albenex.pss.manager.auth.PssPermission.FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_VIEW;
import static com.albenex.pss.manager.logic.certificates.CertActiveState.ACTIVE;
import static com.albenex.pss.manager.logic.certificates.CertActiveState.INACTIVE;
import static com.albenex.pss.manager.model.security.StoredCertificateType.FOOTAGE_SIGNING_CA;
import static com.albenex.pss.manager.webserver.api.dto.CertificateImportResultAdto.CertificateUploadResult.FAIL;
import static com.albenex.pss.manager.webserver.api.dto.CertificateImportResultAdto.CertificateUploadResult.NEEDS_PASSWORD;
import static com.albenex.pss.manager.webserver.api.dto.CertificateImportResultAdto.CertificateUploadResult.SUCCESS;
import static com.albenex.pss.manager.webserver.api.dto.CertificateImportResultAdto.CertificateUploadResult.SUCCESS_NOT_IMPORTED;
import static com.albenex.pss.manager.webserver.api.dto.CertificateImportResultAdto.CertificateUploadResult.WRONG_PASSWORD;

/**
 * Methods that change certificates carry their own edit-permission annotation on top of this
 * class-level view permission.
 */
@PssPermissionRequired(FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_VIEW)
public class FootageSigningCertificatesResource extends PssSubResource {
    private static final Log LOG = Log.makeLog();

    /**
     * Field initialisers run after the superclass constructor has taken the resource context, so
     * getLogic() is usable here; the helper both checks create requests and converts stored
     * certificates to ADTOs.
     */
    final private CertificateWebRequestHelper certificateWebRequestHelper = getLogic().certificateLogic().getWebRequestHelper();

    protected FootageSigningCertificatesResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    /**
     * The path pattern only matches digits, so "/abc" never reaches this locator; "/17" yields the
     * resource for id 17, while "/0" returns null, which JAX-RS treats as not found.
     */
    @Path("/{certificateId:\\d+}")
    public FootageSigningCertificateResource getCertificateResource(@PathParam("certificateId") long certificateId) {
        if (certificateId != 0) {
            return new FootageSigningCertificateResource(getResourceContext(), certificateId);
        } else {
            return null;
        }
    }

    /**
     * Lists the active leaf certificate first, then the other certificates whose state is not
     * INACTIVE, then the INACTIVE ones, each group sorted by the comparator. For example, active
     * leaf A, inactive B and active C give [A, C, B].
     */
    @GET
    public List<VmCertificateAdto> getFootageSigningCertificates() {
        final FootageSigningCertLogic footageSigningCertificateLogic = getLogic().certificateLogic().footageSigningCertLogic();
        final List<VmCertificateAdto> adtos = new ArrayList<>();

        final LiveCertificateCache liveCert = footageSigningCertificateLogic.getLiveCertificate();
        // With no live chain, nothing is put at the head of the list and active stays null.
        final StoredCertificateChain activeChain = liveCert.get();
        final StoredCertificate active;
        if (activeChain != null) {
            // Only the leaf of the live chain is shown with the ACTIVE state here; every other
            // stored certificate takes its state from the cache in the loop below.
            active = activeChain.getLeafCert();
            adtos.add(this.certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), active, ACTIVE, null, FOOTAGE_SIGNING_CA));
        } else {
            active = null;
        }

        // Two separate sorted lists keep the state groups apart, so each group is ordered on its
        // own before the groups are appended.
        SortedList<VmCertificateAdto> activeTrustRoots = new SortedList<>(VM_CERTIFICATE_ADTO_COMPARATOR);
        SortedList<VmCertificateAdto> inactiveTrustRoots = new SortedList<>(VM_CERTIFICATE_ADTO_COMPARATOR);
        final CertificateProvider certificateProvider = new CertificateProvider(FOOTAGE_SIGNING_CA,
                new PssDatabaseContextProviderImpl(getLogic()));
        for (StoredCertificate sc : certificateProvider.getList()) {
            // Skips the active leaf so it does not appear twice, since it was already added at the
            // head.
            if (!ObjectUtil.areEqual(active, sc)) {
                final CertActiveState activeState = liveCert.getActiveFor(sc);
                VmCertificateAdto adto =
                        this.certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(
                                getVisit(), sc, activeState, null, FOOTAGE_SIGNING_CA);
                // Any state other than INACTIVE, including ACTIVE, puts the certificate in the
                // first group.
                if (activeState == INACTIVE) {
                    inactiveTrustRoots.add(adto);
                } else {
                    activeTrustRoots.add(adto);
                }
            }
        }
        adtos.addAll(activeTrustRoots);
        adtos.addAll(inactiveTrustRoots);

        return adtos;
    }

    /**
     * Null entries sort after all non-null ones, e.g. compare(null, x) returns 1; non-null entries
     * use the ADTO's own compareTo.
     */
    private static final Comparator<VmCertificateAdto> VM_CERTIFICATE_ADTO_COMPARATOR = (c1, c2) -> {
        if (c1 == null) {
            return c2 == null ? 0 : 1;
        } else if (c2 == null) {
            return -1;
        } else {
            return c1.compareTo(c2);
        }
    };

    @POST
    @Path("create")
    @PssPermissionRequired(FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_EDIT)
    public VmCertificateAdto createFootageSigningCaCertificate(VmCaCreateAdto request) {

        // Runs before creation so a request the helper rejects never reaches the certificate
        // logic.
        certificateWebRequestHelper.sanitiseAndVerifyCreateAdto(request);

        try {
            // The new root CA uses the requested subject and expiry and is recorded against the
            // audit session; it is reported as ACTIVE.
            StoredCertificate sc = getLogic().certificateLogic().footageSigningCertLogic()
                    .createRootCA(request.subject, request.expiryDate, getAuditSession());
            return this.certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, ACTIVE, null, FOOTAGE_SIGNING_CA);
        } catch (CertificateCreateException e) {
            LOG.error(e, "Failed to generate new footage signing CA certificate");
            throw new WebApplicationException("Failed to generate new footage signing CA certificate",
                    e, Response.Status.BAD_REQUEST);
        }
    }

    @POST
    @Path("import-remote")
    @PssPermissionRequired(FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_EDIT)
    public VmCertificateAdto importRemoteFootageSigningCaCertificate(VmCaImportRemoteAdto request) {
        // Only checks that the UID and passphrase are present.
        sanitiseAndVerifyImportRemoteAdto(request);

        try {
            final VmCertificateDistinguishedNameAdto template = getSubjectTemplate();
            // The root CA takes the subject returned by the subject-template endpoint and expires
            // 30 days from now, counted in the server's default time zone.
            final StoredCertificate sc = getLogic().certificateLogic().footageSigningCertLogic()
                    .createRootCA(template, DateUtil.nDaysAfter(DateUtil.getNow(), 30, TimeZone.getDefault(), Locale.ROOT).toInstant(), getAuditSession());
            return this.certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, ACTIVE, null, FOOTAGE_SIGNING_CA);
        } catch (CertificateCreateException e) {
            LOG.error(e, "Failed to generate new footage signing CA certificate");
            throw new WebApplicationException("Failed to generate new footage signing CA certificate",
                    e, Response.Status.BAD_REQUEST);
        }
    }

    private void sanitiseAndVerifyImportRemoteAdto(VmCaImportRemoteAdto importRemoteAdto) {
        // Each field is only checked for null, so empty strings pass this check.
        if (importRemoteAdto.certificateUid == null) {
            throw badRequest("Request requires a certificate UID");
        }
        if (importRemoteAdto.certificatePassphrase == null) {
            throw badRequest("Request requires a certificate passphrase");
        }
    }

    @GET
    @Path("subject-template")
    public VmCertificateDistinguishedNameAdto getSubjectTemplate() {

        final Logic logic = getLogic();

        // Name parts come from the live certificate's X500 name and the configured public web URI,
        // or null when no URI is set.
        X500NamePartProvider x500NamePartProvider = new X500NamePartProvider(logic.certificateLogic().footageSigningCertLogic().getLiveCertificate()
                .getX500Name(), logic.getSettings().getPublicWebUri().orElse(null));

        final VmCertificateDistinguishedNameAdto subject = new VmCertificateDistinguishedNameAdto();

        final String organisation = x500NamePartProvider.getX500Organisation();
        // An organisation of "Example" gives the common name "Example root CA".
        subject.commonName = String.format("%s root CA", organisation);
        subject.org = organisation;
        // A blank or whitespace-only unit becomes null.
        subject.orgUnit = StringUtil.trimToNull(x500NamePartProvider.getX500OrganisationalUnit());

        return subject;
    }

    @POST
    @Path("upload")
    @Consumes("application/octet-stream")
    public CertificateImportResultAdto uploadFootageSigningCaCertificate(byte[] certificateBytes) {
        HttpServletRequest request = getResourceContext().getHttpRequest();
        // The bytes are saved before parsing so that a later import call can reuse them, even when
        // this call reports NEEDS_PASSWORD; a new upload replaces any earlier one in the session.
        request.getSession().setAttribute("vmca", certificateBytes);

        CertificateImportResultAdto result = new CertificateImportResultAdto();

        try {
            // A dry run with an empty password only parses and checks the file, so success here is
            // SUCCESS_NOT_IMPORTED and nothing is stored.
            final StoredCertificate importedCert = getLogic().certificateLogic().footageSigningCertLogic()
                    .importCertificate(true, certificateBytes, "", getAuditSession());
            result.result = SUCCESS_NOT_IMPORTED;
            result.certificate = certificateWebRequestHelper
                    .createCertificateAdtoFromStoredCertificate(getVisit(), importedCert, null, null, FOOTAGE_SIGNING_CA);
        } catch (CertificateImportException e) {
            LOG.error(e, "Certificate not suitable for import: %s (%s)", e.getReason(), e.getMessage());
            // The error key is "errorCertificateImport" followed by the reason, which the client
            // can localise.
            throw new PssWebApplicationException("errorCertificateImport" + e.getReason());
        } catch (CertificateUtil.DecodeP12Exception e) {
            // A readable PKCS12 file that cannot be opened with the empty password returns
            // NEEDS_PASSWORD, so the client can ask for one; anything else returns FAIL.
            result.result = e.isValidP12() ? NEEDS_PASSWORD : FAIL;
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to parse uploaded certificate");
            result.result = FAIL;
        } catch (Throwable t) {
            LOG.error(t, "Failed to import certificate");
            throw new WebApplicationException("Failed to import certificate");
        }
        return result;
    }

    @POST
    @Path("import")
    @PssPermissionRequired(FOOTAGE_SIGNING_CERTIFICATE_AUTHORITIES_EDIT)
    public CertificateImportResultAdto importFootageSigningCa(CertificateImportRequestAdto importRequest) {
        HttpServletRequest request = getResourceContext().getHttpRequest();
        HttpSession session = request.getSession();
        byte[] certificateBytes = (byte[]) session.getAttribute("vmca");

        // Import only works after an upload in the same HTTP session; without one the request gets
        // 400.
        if (certificateBytes == null) {
            throw new WebApplicationException("No uploaded certificate to import", Response.Status.BAD_REQUEST);
        }

        CertificateImportResultAdto result = new CertificateImportResultAdto();

        try {
            // When doImport is false the call is a dry run, for example to check a password before
            // committing.
            final boolean dryRun = !importRequest.doImport;
            final StoredCertificate sc = getLogic().certificateLogic().footageSigningCertLogic()
                    .importCertificate(dryRun, certificateBytes, importRequest.password, getAuditSession());
            result.result = dryRun ? SUCCESS_NOT_IMPORTED : SUCCESS;
            result.certificate = this.certificateWebRequestHelper.
                    createCertificateAdtoFromStoredCertificate(getVisit(), sc, null, null, FOOTAGE_SIGNING_CA);
            // The bytes are removed only after a real import, so a dry run or a wrong password
            // leaves them in place for a retry.
            if (!dryRun) {
                session.removeAttribute("vmca");
            }
        } catch (CertificateImportException e) {
            LOG.error(e, "Could not import certificate: %s (%s)", e.getReason(), e.getMessage());
            throw new PssWebApplicationException("errorCertificateImport" + e.getReason());
        } catch (CertificateUtil.DecodeP12Exception e) {
            LOG.error(e, "Failed to decode file as PKCS12");
            // Here the user has supplied a password, so a readable PKCS12 file that still fails to
            // decode means the password is wrong.
            result.result = e.isValidP12() ? WRONG_PASSWORD : FAIL;
        } catch (GeneralSecurityException e) {
            LOG.error(e, "Failed to import certificate");
            result.result = FAIL;
        } catch (ScrambleKeyMissingException e) {
            LOG.error(e, "Failed to encrypt password for imported certificate");
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
        return result;
    }
}
