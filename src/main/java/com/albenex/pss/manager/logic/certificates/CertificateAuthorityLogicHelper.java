/*
 * Turns the central manager's reply to a certificate signing request into decoded X.509
 * certificates, in the order the reply lists them. The class has only static members and cannot be
 * instantiated.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;

import com.albenex.pss.util.json.Transport;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers shared by the certificate authority logics.
 */
public final class CertificateAuthorityLogicHelper {

    private CertificateAuthorityLogicHelper() {
    }

    /**
     * The certificate chain (signed certificate first) in the central manager's answer to a
     * certificate signing request.
     */
    public static List<X509Certificate> extractX509ChainFromCvmCertificateAdto(VdsResponse response) throws GeneralSecurityException {
        X509CertificateAdto certAdto;
        try {
            // A payload that cannot be read as the certificate DTO becomes a
            // GeneralSecurityException, so callers handle a single checked exception type.
            certAdto = response.getPayload(X509CertificateAdto.class);
        } catch (Transport.TransportException e) {
            throw new GeneralSecurityException("Cannot read the certificate signing response from CVM", e);
        }
        // A missing payload, a null list and an empty list are all rejected, so a returned chain
        // always holds at least one certificate.
        if (certAdto == null || certAdto.certificates == null || certAdto.certificates.isEmpty()) {
            throw new GeneralSecurityException("Certificate signing response from CVM is missing certificates");
        }
        List<X509Certificate> chain = new ArrayList<>();
        // Each entry is PEM text, decoded from its UTF-8 bytes; the first entry that fails to
        // decode ends the loop with the decoder's exception.
        for (String pem : certAdto.certificates) {
            chain.add(CertificateUtil.decodeCert(pem.getBytes(StandardCharsets.UTF_8)));
        }
        return chain;
    }
}
