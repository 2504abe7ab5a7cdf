/*
 * Sends a PEM request to a remote signing service and stores the certificate chain it returns.
 * sign wraps the request in a DTO, checks the response status and payload, and decodes each
 * returned PEM string to X.509 before saving the chain. Any interruption, transport failure or
 * decoding failure is logged and rethrown as CertificateSigningException, so callers only ever see
 * that one exception type.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateChainImporter;
import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.repositories.PssDatabaseContextProvider;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrPurpose;
import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.json.Transport;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class RemoteCsrSigningHandler {

	private static final Log LOG = Log.makeLog();
	private final VdsClient vdsClient;
	private final PssDatabaseContextProvider databaseProvider;
	private final CertificateChainImporter chainImporter;

	public RemoteCsrSigningHandler(VdsClient vdsClient, PssDatabaseContextProvider databaseProvider, CertificateChainImporter chainImporter) {
		this.vdsClient = vdsClient;
		this.databaseProvider = databaseProvider;
		this.chainImporter = chainImporter;
	}

	public StoredCertificateChain sign(final StoredCertificateType type, final String csrPem)
			throws CertificateLogic.CertificateSigningException {


		final VdsSiteCsrAdto adto = new VdsSiteCsrAdto();
		adto.csr = csrPem;
		// The purpose is the same on every call; the type argument only decides how the returned
		// certificate is stored.
		adto.purpose = VdsSiteCsrPurpose.DEVICE_VMA_CLIENT;

		try {
			final VdsResponse vdsResponse = vdsClient.sendCsr(adto);
			if (!vdsResponse.isOk()) {
				throw new CertificateLogic.CertificateSigningException("Request to CVM for certificate signing has failed");
			}
			X509CertificateAdto certAdto = vdsResponse.getPayload(X509CertificateAdto.class);
			if(certAdto == null) {
				throw new CertificateLogic.CertificateSigningException("Certificate signing response from CVM is missing a certificate ADTO");
			}
			// A null or empty list is rejected here, so saveCertificateChain can always take
			// element 0 without an index error.
			if(certAdto.certificates == null || certAdto.certificates.isEmpty()) {
				throw new CertificateLogic.CertificateSigningException("Certificate signing response from CVM is missing certificates");
			}
			List<X509Certificate> certChain = new ArrayList<>();
			for(String c : certAdto.certificates) {
				// The order is kept as received: element 0 becomes the stored certificate, and the
				// whole list goes to the chain importer.
				certChain.add(CertificateUtil.decodeCert(c.getBytes(StandardCharsets.UTF_8)));
			}
			return saveCertificateChain(type, certChain);
		} catch (InterruptedException | Transport.TransportException | GeneralSecurityException e) {
			LOG.error(e, "Failed issuing certificate via CVM");
			throw new CertificateLogic.CertificateSigningException("Failed to issue certificate from CVM", e);
		}

	}

	/**
	 * Saves the first certificate as a new record of the given type, imports the full chain
	 * against that record, and commits, all in one database context. Synchronizing on this handler
	 * serializes saves made through the same instance. Try-with-resources closes the context even
	 * when the import throws before the commit is reached.
	 */
	private StoredCertificateChain saveCertificateChain(final StoredCertificateType type, List<X509Certificate> certChain) throws GeneralSecurityException {
		final StoredCertificate sc = new StoredCertificate(type, null, certChain.get(0), null, null, false);
		synchronized(this) {
			try ( final PssHibernateThreadContext ctxt = databaseProvider.getContext()) {
				ctxt.db.certificates.save(sc);
				chainImporter.importChain(ctxt, sc, certChain);
				ctxt.commit();
			}
		}
		// The returned chain is built from the saved record after the context has closed.
		return StoredCertificateChain.from(sc);
	}

}
