/*
 * Turns a transfer agent's certificate signing request into a description of the issued
 * certificate. createCertificate passes the agent id, the subject RDNs and the CSR template PEM to
 * the app certificate signer. getCertificate then decodes the leaf of the returned chain and takes
 * its PEM form, serial number, common name and expiry. Any failure along the way is logged and
 * rethrown as a single TransferAgentException.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.X509Decoder;
import com.albenex.pss.manager.logic.certificates.X509ToPemEncoder;
import com.albenex.pss.manager.logic.certificates.signing.AppCertificateSigner;
import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentCertificate;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

/** Provides logic for creating transfer agent certificates. */
public class TransferAgentCertificateProvider {

    private static final Log LOG = Log.makeLog();
    /**
     * The collaborators are injected once and held for the object's life, and the provider keeps
     * no other state between calls.
     */
    private final AppCertificateSigner appCertificateSigner;
    private final X509Decoder x509Decoder;
    private final X509ToPemEncoder x509ToPemEncoder;

    public TransferAgentCertificateProvider(AppCertificateSigner appCertificateSigner,
            X509Decoder x509Decoder,
            X509ToPemEncoder x509ToPemEncoder) {
        this.appCertificateSigner = appCertificateSigner;
        this.x509Decoder = x509Decoder;
        this.x509ToPemEncoder = x509ToPemEncoder;
    }

    /** Signs the certificate request of the transfer agent and returns the issued certificate
     * together with its serial number, common name and expiry. */
    public UsbTransferAgentCertificate getCertificate(UUID transferAgentId,
            Map<String, String> csrTemplateSubjectRdns, String csrTemplatePem) throws TransferAgentException {
        try {
            StoredCertificateChain certificate = createCertificate(transferAgentId, csrTemplateSubjectRdns, csrTemplatePem);
            // Only the leaf of the stored chain is decoded, so no intermediate certificate in the
            // chain reaches the result.
            X509Certificate x509 = x509Decoder.decode(certificate.getLeafCert());
            String subject = x509.getSubjectX500Principal().getName();
            // The subject principal's string form is parsed again as a BouncyCastle X500Name so
            // the first CN value can be read; for example, a subject of CN=abc,O=x yields abc.
            String cn = CertificateUtil.getFirstRDNValue(new X500Name(subject), BCStyle.CN);
            return new UsbTransferAgentCertificate(x509ToPemEncoder.toPem(x509), x509.getSerialNumber(), cn,
                    x509.getNotAfter().toInstant());
        } catch (Exception e) {
            LOG.error(e, "Failed to sign USB Transfer Agent certificate");
            throw new TransferAgentException("Failed to obtain USB Transfer Agent certificate", e);
        }
    }

    /**
     * Protected, so a subclass can replace the signing step while getCertificate still does the
     * decoding; the signer receives the agent's UUID in string form as its identifier.
     */
    protected StoredCertificateChain createCertificate(UUID transferAgentId,
            Map<String, String> csrTemplateSubjectRdns, String csrTemplatePem)
            throws KeyInvalidException, GeneralSecurityException, DecryptionFailureException, EncryptionKeyException,
            CertificateLogic.CertificateSigningException {
        return appCertificateSigner.sign(transferAgentId.toString(), csrTemplateSubjectRdns, csrTemplatePem);
    }

}
