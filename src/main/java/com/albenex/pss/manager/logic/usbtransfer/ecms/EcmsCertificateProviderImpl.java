/*
 * Supplies ECMS certificate material as Base64 text: the registered root certificate and a newly
 * created client keystore. The root comes straight from the VMCA status checker. The client path
 * asks VmCertLogic for a keystore holding a new client certificate, checks the result for nulls,
 * saves the client and issuer certificates through the repository, and then serializes the
 * keystore with the caller's password. The handled failures surface as
 * EcmsConfigGenerationException with reason ROOT_CERTIFICATE_FAILURE or
 * CLIENT_CERTIFICATE_FAILURE.
 */
package com.albenex.pss.manager.logic.usbtransfer.ecms;

import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.VmCertLogic;
import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * A class for providing certificates for ECMS. Created client certificates are stored in the DB.
 */
public class EcmsCertificateProviderImpl implements EcmsCertificateProvider {

    private final VmCertLogic vmCertLogic;
    private final EcmsCertificateRepository certificateRepository;
    private final VmcaStatusChecker vmcaStatusChecker;

    private static final Log LOG = Log.makeLog();

    public EcmsCertificateProviderImpl(VmCertLogic vmCertLogic, EcmsCertificateRepository certificateRepository, VmcaStatusChecker vmcaStatusChecker) {
        this.vmCertLogic = vmCertLogic;
        this.certificateRepository = certificateRepository;
        this.vmcaStatusChecker = vmcaStatusChecker;
    }

    /**
     * Returns the base64 encoded, Root or Below Root, certificate which was registered.
     */
    @Override
    public String getBase64EncodedRootCertificate() throws EcmsConfigGenerationException {
        final StoredCertificate storedCertificate = vmcaStatusChecker.getVmRootStoredCertificate();
        // A missing registered root is reported as ROOT_CERTIFICATE_FAILURE instead of returning
        // null to the config generator.
        if (storedCertificate == null) {
            throw new EcmsConfigGenerationException(EcmsConfigGenerationException.EcmsConfigGenerationExceptionReason.ROOT_CERTIFICATE_FAILURE);
        }
        // The stored certificate bytes are encoded with the basic Base64 alphabet, which adds no
        // line breaks.
        return Base64.getEncoder().encodeToString(storedCertificate.getCertificate());
    }

    /**
     * Creates a client certificate and stores it. Returns a base64 encoded keystore containing the
     * client certificate and its private key, protected with the given password.
     *
     * @param password Password used to encrypt keystore
     * @return Base 64 encoded keystore
     * @throws EcmsConfigGenerationException if the client certificate or keystore could not be created
     */
    @Override
    public String getBase64EncodedClientCertificate(String password) throws EcmsConfigGenerationException {
        try {
            VmCertLogic.ClientCertificateInfo certificateInfo = vmCertLogic.createKeyStoreWithClientCertificate("CN=ECMS Certificate", password);
            // Validation runs before save, so an incomplete result never reaches the repository.
            // The save runs before serialization, so if store fails below, the new certificate
            // stays saved and the older ECMS client certificates stay deleted.
            validateCertificateInfo(certificateInfo);
            certificateRepository.save(certificateInfo.clientCertificate(), certificateInfo.issuerCertificate());

            try (var os = new ByteArrayOutputStream()) {
                // The keystore is written with the same password that was given for its creation,
                // so the caller needs only one secret to open it.
                certificateInfo.keyStore().store(os, password.toCharArray());
                return Base64.getEncoder().encodeToString(os.toByteArray());
            }
        } catch (GeneralSecurityException | KeyInvalidException | ScrambleKeyMissingException | DecryptionFailureException | IOException e) {
            LOG.error(e, "ClientCertificateInfo creation failure - " + e.getClass().getSimpleName());
            throw new EcmsConfigGenerationException(EcmsConfigGenerationException.EcmsConfigGenerationExceptionReason.CLIENT_CERTIFICATE_FAILURE, e);
        }
    }

    /**
     * Checks the parts in order (info, client certificate, issuer, keystore) and stops at the
     * first null, so only that one is logged.
     */
    private void validateCertificateInfo(VmCertLogic.ClientCertificateInfo certificateInfo) throws EcmsConfigGenerationException {
        if (certificateInfo == null) {
            throwCertificateFailure("Client certificateInfo object is null.");

        } else if (certificateInfo.clientCertificate() == null) {
            throwCertificateFailure("Client certificate is null.");

        } else if (certificateInfo.issuerCertificate() == null) {
            throwCertificateFailure("Issuer certificate is null.");

        } else if (certificateInfo.keyStore() == null) {
            throwCertificateFailure("KeyStore is null.");
        }
    }

    /**
     * Always throws. The message goes only to the log, and the exception carries no message or
     * cause.
     */
    private void throwCertificateFailure(String message) throws EcmsConfigGenerationException {
        LOG.error(message);
        throw new EcmsConfigGenerationException(EcmsConfigGenerationException.EcmsConfigGenerationExceptionReason.CLIENT_CERTIFICATE_FAILURE);
    }
}
