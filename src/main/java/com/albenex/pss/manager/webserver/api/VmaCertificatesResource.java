/*
 * Provides the REST endpoints for VM Agency CA certificates. These list the live chain and the
 * stored trust roots, create a new root CA, suggest a subject, and import an uploaded certificate
 * in two steps. The upload call keeps the raw bytes in the HTTP session under the key "vma" and
 * runs a dry-run import. A later import call reads those bytes back with a password, and it
 * removes them only after a real import succeeds. Operations on a single certificate are handed on
 * to VmaCertificateResource. Certificates are turned into DTOs through the
 * CertificateWebRequestHelper that is taken from the certificate logic.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.CertActiveState;
import com.albenex.pss.manager.logic.certificates.CertificateProvider;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.LiveCertificateCache;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmaCertLogic;
import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.manager.logic.certificates.common.CertificateWebRequestHelper;
import com.albenex.pss.manager.logic.certificates.create.CertificateCreateException;
import com.albenex.pss.manager.logic.certificates.importer.CertificateImportException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.repositories.PssDatabaseContextProviderImpl;
import com.albenex.pss.manager.webserver.api.dto.CertificateImportRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CertificateImportResultAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCaCreateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateAdto;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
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
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The view permission applies to every method here, and creating or importing a certificate also
 * requires the edit permission.
 */
@PssPermissionRequired(PssPermission.VMA_CERTIFICATE_AUTHORITIES_VIEW)
public class VmaCertificatesResource extends PssSubResource {
    private static final Log LOG = Log.makeLog();

    /**
     * Every endpoint uses this helper to build certificate DTOs, and createVmaCaCertificate also
     * uses it to validate its request.
     */
    private final CertificateWebRequestHelper certificateWebRequestHelper;

    protected VmaCertificatesResource(PssResourceContext resourceContext){
        super(resourceContext);
        // The helper is fetched once, when the resource is built for a request.
        certificateWebRequestHelper = getLogic().certificateLogic().getWebRequestHelper();
    }

    /**
     * Gets a VmaCertificateResource for operations on a single certificate.
     * @param certificateId The id of the vma certificate.
     * @return A VmaCertificateResource to manipulate the specified vma certificate, or null if the 0 id is given
     */
    @Path("/{certificateId:\\d+}")
    public VmaCertificateResource getCertificateResource( @PathParam("certificateId") long certificateId){
        // The path pattern only accepts digits, and id 0 gives no sub-resource because null is
        // returned.
        if( certificateId != 0){
            return new VmaCertificateResource(getResourceContext(), certificateId);
        }else{
            return null;
        }
    }

    @GET
    public List<VmCertificateAdto> getVmaCaCertificates(){
        VmaCertLogic vmaCertificateLogic = getLogic().certificateLogic().vmaCertLogic();

        List<VmCertificateAdto> adtos = new ArrayList<>();

        // The live certificate cache supplies both the current chain and the active state of each
        // stored certificate.
        LiveCertificateCache liveCert = vmaCertificateLogic.getLiveCertificate();
        StoredCertificateChain activeChain = liveCert.get();
        StoredCertificate active;


        // When a chain is live, its leaf certificate is always put first and marked ACTIVE.
        if(activeChain != null){
            active = activeChain.getLeafCert();
            adtos.add(certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), active, CertActiveState.ACTIVE, null, StoredCertificateType.VMA_CA));
        }else{
            active = null;
        }

        SortedList<VmCertificateAdto> activeTrustRoots = new SortedList<>(VM_CERTIFICATE_ADTO_COMPARATOR);
        SortedList<VmCertificateAdto> inactiveTrustRoots = new SortedList<>(VM_CERTIFICATE_ADTO_COMPARATOR);
        CertificateProvider certificateProvider = new CertificateProvider(StoredCertificateType.VMA_CA, new PssDatabaseContextProviderImpl(getLogic()));

        // Each stored VMA_CA certificate except the live leaf is sorted into a bucket by its
        // active state. For example, with live leaf L and stored certificates A (INACTIVE), L and
        // B (any other state), the result is [L, B, A].
        for(StoredCertificate sc : certificateProvider.getList()){
            if (!ObjectUtil.areEqual( active, sc)){
                CertActiveState activeState = liveCert.getActiveFor(sc);
                VmCertificateAdto adto = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, activeState, null, StoredCertificateType.VMA_CA);
                // Only the INACTIVE state goes to the second bucket; every other state, including
                // ACTIVE, is counted as an active trust root.
                if( activeState == CertActiveState.INACTIVE ){
                    inactiveTrustRoots.add(adto);
                }else{
                    activeTrustRoots.add(adto);
                }
            }
        }

        // Active trust roots come before inactive ones, and each group is kept in comparator
        // order.
        adtos.addAll(activeTrustRoots);
        adtos.addAll(inactiveTrustRoots);

        return adtos;
    }

    @POST
    @PssPermissionRequired(PssPermission.VMA_CERTIFICATE_AUTHORITIES_EDIT)
    public VmCertificateAdto createVmaCaCertificate( VmCaCreateAdto request){
        // The request is checked and tidied before any certificate is generated.
        certificateWebRequestHelper.sanitiseAndVerifyCreateAdto(request);

        try{
            // The new certificate is reported as ACTIVE right away.
            StoredCertificate sc = getLogic().certificateLogic().vmaCertLogic().createRootCAAndSingingCert(request.subject, request.expiryDate, getAuditSession());
            return certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate(getVisit(), sc, CertActiveState.ACTIVE, null, StoredCertificateType.VMA_CA);
        }catch(CertificateCreateException e){
            LOG.error(e, "Failed to generate new VM Agency (VMACA) certificate");
            // A failure to create the certificate is logged and sent back as 400 rather than 500.
            throw new WebApplicationException("Failed to generate VM Agency (VMACA) certificate", e, Response.Status.BAD_REQUEST);
        }
    }

    @GET
    @Path("subject-template")
    public VmCertificateDistinguishedNameAdto getSubjectTemplate(){
        final Logic logic = getLogic();
        // The name parts come from the live certificate's X500 name, together with the public web
        // URI if one is set, otherwise null.
        X500NamePartProvider x500NamePartProvider = new X500NamePartProvider(logic.certificateLogic().vmaCertLogic().getLiveCertificate().getX500Name(), logic.getSettings().getPublicWebUri().orElse(null));
        VmCertificateDistinguishedNameAdto subject = new VmCertificateDistinguishedNameAdto();
        String organisation = x500NamePartProvider.getX500Organisation();
        // For example, if the organisation is "Example", the suggested common name is "Example
        // root CA".
        subject.commonName = String.format("%s root CA",organisation);
        subject.org = organisation;
        // An organisational unit that is blank or only whitespace becomes null, so the field is
        // left empty.
        subject.orgUnit = StringUtil.trimToNull(x500NamePartProvider.getX500OrganisationalUnit());
        return subject;
    }

    /**
     * Null entries sort last: compare(null, x) returns 1 and compare(x, null) returns -1. Two
     * non-null DTOs are ordered by their own compareTo.
     */
    private static final Comparator<VmCertificateAdto> VM_CERTIFICATE_ADTO_COMPARATOR = (c1, c2) -> {
        if( c1 == null){
            return ( c2 == null ) ? 0 : 1;
        }else if( c2 == null){
            return -1;
        }
        return c1.compareTo(c2);
    };

     @POST
     @Path("upload")
     @Consumes(MediaType.APPLICATION_OCTET_STREAM)
     public CertificateImportResultAdto uploadVmaCaCertificate( byte[] certificateBytes){

        HttpServletRequest request = getResourceContext().getHttpRequest();
        // The bytes are saved in the session before they are parsed, and they stay there even when
        // parsing fails, so that importVmaCa can use them later.
        request.getSession().setAttribute("vma", certificateBytes);

        CertificateImportResultAdto result = new CertificateImportResultAdto();
        try{
            boolean doImport = false;
            // With doImport false, the first argument is true, so this is only a dry run, and no
            // password is given.
            StoredCertificate importedCert = getLogic().certificateLogic().vmaCertLogic().importCertificate( !doImport, certificateBytes, "", getAuditSession());
            // A successful parse only means the certificate could be imported; the reply carries
            // its details, with no active state.
            result.result = CertificateImportResultAdto.CertificateUploadResult.SUCCESS_NOT_IMPORTED;
            result.certificate = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate( getVisit(), importedCert, null, null, StoredCertificateType.VMA_CA);
            return result;
        }catch(CertificateImportException e){
            LOG.error(e, "Certificate not suitable for import: %s (%s)", e.getReason(), e.getMessage());
            // The error key is built from the reason, for example "errorCertificateImport"
            // followed by the reason value.
            throw new PssWebApplicationException("errorCertificateImport" + e.getReason());
        }catch( CertificateUtil.DecodeP12Exception e){
            // A file that is a valid PKCS12 store but cannot be opened without a password gives
            // NEEDS_PASSWORD, so the client can ask for one and call import. Any other decode
            // failure gives FAIL.
            result.result = e.isValidP12() ? CertificateImportResultAdto.CertificateUploadResult.NEEDS_PASSWORD : CertificateImportResultAdto.CertificateUploadResult.FAIL;
        }catch( GeneralSecurityException e){
            LOG.error(e, "Failed to parse uploaded certificate");
            result.result = CertificateImportResultAdto.CertificateUploadResult.FAIL;
        }catch( CertificateCreateException e){
            LOG.error(e, "Failed creating intermediate VM certificates");
            result.result = CertificateImportResultAdto.CertificateUploadResult.FAIL;
        }catch(Throwable t){
            LOG.error(t, "Failed to import certificate");
            // Any other error is logged and rethrown through the one-argument
            // WebApplicationException constructor, which JAX-RS answers with status 500.
            throw new WebApplicationException("Failed to import certificate");
        }
        return result;

     }
     @POST
     @Path("import")
     @PssPermissionRequired(PssPermission.VMA_CERTIFICATE_AUTHORITIES_EDIT)
     public CertificateImportResultAdto importVmaCa( CertificateImportRequestAdto importRequest){

        final String sessionAttributeKeyStore = "vma";
        final HttpServletRequest request = getResourceContext().getHttpRequest();
        final HttpSession session = request.getSession();
        // This step depends on an earlier upload in the same HTTP session, made under the same
        // "vma" key; without one, the request is refused with 400.
        final byte[] certificateBytes = (byte[])session.getAttribute( sessionAttributeKeyStore);
        if( certificateBytes == null){
            throw new WebApplicationException("No uploaded certificate to import", Response.Status.BAD_REQUEST);
        }

        CertificateImportResultAdto result = new CertificateImportResultAdto();
        try{
            // When doImport is false, this call only checks the password and the certificate, and
            // nothing is stored.
            final boolean dryRun = !importRequest.doImport;
            StoredCertificate sc = getLogic().certificateLogic().vmaCertLogic().importCertificate(dryRun, certificateBytes, importRequest.password, getAuditSession());
            result.result = dryRun ? CertificateImportResultAdto.CertificateUploadResult.SUCCESS_NOT_IMPORTED : CertificateImportResultAdto.CertificateUploadResult.SUCCESS;
            result.certificate = certificateWebRequestHelper.createCertificateAdtoFromStoredCertificate( getVisit(), sc, null, null, StoredCertificateType.VMA_CA);
            // The uploaded bytes are kept after a dry run or a failure, so the client can try
            // again, for example with another password. They are only removed after a real import.
            if( !dryRun){
                session.removeAttribute( sessionAttributeKeyStore);
            }
            return result;
        }catch(CertificateImportException e){
            LOG.error(e, "Could not import certificate: %s (%s)", e.getReason(), e.getMessage());
            throw new PssWebApplicationException("errorCertificateImport" + e.getReason());
        }catch( CertificateUtil.DecodeP12Exception e ){
            LOG.error(e, "Failed to decode file as PKCS12");
            // A valid PKCS12 file that fails to decode at this stage is reported as
            // WRONG_PASSWORD, since a password was given; any other decode failure gives FAIL.
            result.result = e.isValidP12() ? CertificateImportResultAdto.CertificateUploadResult.WRONG_PASSWORD : CertificateImportResultAdto.CertificateUploadResult.FAIL;
            return result;
        }catch( GeneralSecurityException e){
            LOG.error(e, "Failed to import certificate");
            result.result = CertificateImportResultAdto.CertificateUploadResult.FAIL;
            return result;
        }catch(  ScrambleKeyMissingException e){
            LOG.error(e, "Failed to encrypt password for imported certificate");
            // Errors from keys, encryption and creating child certificates are logged and returned
            // as 500, while problems with the certificate itself are returned in the result or as
            // errorCertificateImport.
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }catch( KeyInvalidException | DecryptionFailureException e){
            LOG.error(e, "Failed to issue required intermediate certificates");
            throw new WebApplicationException("Failed to issue required intermediate certificates", e, Response.Status.INTERNAL_SERVER_ERROR);
        }catch(  EncryptionKeyException | EncryptionFailureException | CertificateCreateException e){
            LOG.error(e, "Failed to generate required child certificates");
            throw new WebApplicationException("Failed to generate required child certificates", e, Response.Status.INTERNAL_SERVER_ERROR);
        }
     }
}
