package com.albenex.pss.manager.logic.vds.csr;

import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;

/**
 * Signs a certificate signing request sent by a site, for one purpose, and returns the stored
 * certificate with its chain.
 */
public interface VdsCsrSigner {

    StoredCertificateChain sign(String csr) throws VdsCsrSignerException;
}
