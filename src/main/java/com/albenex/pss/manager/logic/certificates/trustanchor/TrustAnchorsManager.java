package com.albenex.pss.manager.logic.certificates.trustanchor;

import com.albenex.pss.manager.logic.certificates.CaMetadataImporterFactory;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata;
import com.albenex.pss.manager.metadata.CertificateConfigurationMetadata.CaMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.util.ArrayUtil;
import com.albenex.pss.util.Log;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the stored trust anchors of one trust root type (server or client) up to date: from the
 * certificate metadata replicated by the central manager, and from the chain of a web server
 * certificate that was just changed (its topmost certificate becomes a server trust root).
 */
public class TrustAnchorsManager {
	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private final PssServerListenerSet listeners;
	private final CaMetadataImporterFactory importerFactory;
	private final StoredCertificateType certificateType;

	private TrustAnchorsManager(Logic logic, PssServerListenerSet listeners, CaMetadataImporterFactory importerFactory,
			StoredCertificateType certificateType) {
		this.logic = logic;
		this.listeners = listeners;
		this.importerFactory = importerFactory;
		this.certificateType = certificateType;
	}

	/** Only SERVER_TRUST_ROOT and CLIENT_TRUST_ROOT have trust anchors. */
	public static TrustAnchorsManager createForType(Logic logic, PssServerListenerSet listeners,
			CaMetadataImporterFactory importerFactory, StoredCertificateType certificateType) {
		if (certificateType != StoredCertificateType.SERVER_TRUST_ROOT && certificateType != StoredCertificateType.CLIENT_TRUST_ROOT) {
			throw new IllegalArgumentException("No trust anchors for certificate type " + certificateType);
		}
		return new TrustAnchorsManager(logic, listeners, importerFactory, certificateType);
	}

	public StoredCertificateType getCertificateType() {
		return certificateType;
	}

	/**
	 * Imports this type's list from the metadata; unavailable metadata (or a missing list) changes
	 * nothing.
	 */
	public boolean importCertificateMetadata(CertificateConfigurationMetadata metadata) throws GeneralSecurityException {
		if (metadata == null || !metadata.isAvailable()) {
			return false;
		}
		List<CaMetadata> items = certificateType == StoredCertificateType.SERVER_TRUST_ROOT
				? metadata.getVmServerTrustAnchors() : metadata.getVmClientTrustAnchors();
		if (items == null) {
			return false;
		}
		boolean changed;
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			changed = importerFactory.create(ctxt, certificateType).importMetadata(items);
			ctxt.commit();
		}
		if (changed) {
			LOG.info("Trust anchors of type %s changed by certificate metadata import", certificateType);
		}
		return changed;
	}

	/**
	 * Reads the PKCS#12 web server certificate (the entry under alias, or the first key entry
	 * when alias is empty or unknown) and stores the topmost certificate of its chain as a trust
	 * root of this type, unless it is stored already. Nothing is done for an empty certificate.
	 */
	public void processUpdatedServerCertificate(String alias, byte[] certificate, byte[] passphrase) {
		if (certificate == null || certificate.length == 0) {
			return;
		}
		try {
			X509Certificate root = findTopOfChain(alias, certificate, passphrase);
			if (root == null) {
				LOG.warn("Updated server certificate has no certificate chain, trust anchors unchanged");
				return;
			}
			String thumbprint = CertificateUtil.createThumbprint(root.getEncoded());
			try (PssHibernateThreadContext ctxt = logic.getContext()) {
				StoredCertificate existing = ctxt.db.certificates.findByThumbprint(thumbprint);
				if (existing == null) {
					ctxt.db.certificates.save(new StoredCertificate(certificateType, null, root, null, null, false));
					LOG.info("Added trust anchor %s for type %s", root.getSubjectX500Principal().getName(), certificateType);
				} else if (!existing.isType(certificateType) || existing.getWithdrawnDate() != null) {
					existing.addType(certificateType);
					existing.setWithdrawnDate(null);
				}
				ctxt.commit();
			}
		} catch (Exception e) {
			LOG.error(e, "Failed to update trust anchors from server certificate");
		}
	}

	private static X509Certificate findTopOfChain(String alias, byte[] certificate, byte[] passphrase) throws Exception {
		char[] password = passphrase == null ? new char[0] : ArrayUtil.toCharArray(passphrase, StandardCharsets.ISO_8859_1);
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new ByteArrayInputStream(certificate), password);
		Certificate[] chain = null;
		if (alias != null && store.containsAlias(alias)) {
			chain = store.getCertificateChain(alias);
			if (chain == null && store.getCertificate(alias) != null) {
				chain = new Certificate[] { store.getCertificate(alias) };
			}
		}
		if (chain == null) {
			for (String a : Collections.list(store.aliases())) {
				if (store.isKeyEntry(a) && store.getCertificateChain(a) != null) {
					chain = store.getCertificateChain(a);
					break;
				}
			}
		}
		if (chain == null || chain.length == 0) {
			return null;
		}
		return (X509Certificate) chain[chain.length - 1];
	}
}
