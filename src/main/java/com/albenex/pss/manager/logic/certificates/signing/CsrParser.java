/*
 * Turns PEM text into a PKCS#10 request, reporting every failure as a CertificateSigningException.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Reads a PEM certificate signing request.
 */
public class CsrParser {

    private static final Log LOG = Log.makeLog();

    public PKCS10CertificationRequest parse(String csrPem) throws CertificateLogic.CertificateSigningException {
        if (csrPem == null) {
            throw new CertificateLogic.CertificateSigningException("No certificate signing request");
        }
        try {
            return CertificateUtil.decodeCsr(csrPem);
        } catch (IOException | RuntimeException e) {
            LOG.error(e, "Failed to decode CSR file");
            throw new CertificateLogic.CertificateSigningException("Failed to decode CSR file", e);
        }
    }
}
