/*
 * Creates key pairs with self-signed CA certificates, wraps a certificate and its encrypted
 * private key into a StoredCertificate entity, and saves batches of those entities. The first
 * method's output is the input of the second, and lists of the second's results feed the save
 * method. The save method opens a fresh database context from the supplier on each call. It lets
 * callers hook in before saving and before commit.
 */
package com.albenex.pss.manager.logic.certificates.create;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.common.KeyPairWithCertificate;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyPurposeId;

public class CertificateCreateHelper {

	private static final Log LOG = Log.makeLog();

	private final Supplier<PssHibernateThreadContext> databaseProvider;
	private final KeyEncryptor keyEncryptor;
	
	public CertificateCreateHelper(Supplier<PssHibernateThreadContext> databaseProvider, KeyEncryptor keyEncryptor) {
		this.databaseProvider = databaseProvider;
		this.keyEncryptor = keyEncryptor;
	}
	
	public KeyPairWithCertificate generateKeyPairAndSelfSingedCertificate(X500Name x500Name, Instant start, Instant end) throws CertificateCreateException {
		try {
			KeyPair keyPair = CertificateUtil.createKeyPair();
			// The result is a self-signed CA certificate that allows any extended key usage and is
			// valid from start to end.
			X509Certificate cert = CertificateUtil.createSelfSignedCaCertificate(x500Name, KeyPurposeId.anyExtendedKeyUsage, keyPair, start, end);
			return new KeyPairWithCertificate(keyPair, cert);
		} catch (GeneralSecurityException e) {
			// The failure is logged here and also rethrown, wrapped, with the name in the message.
			LOG.error(e, "Failed to generate certificate and keypair '%s'", x500Name);
			throw new CertificateCreateException("Failed to generate certificate and keypair ' " + x500Name + "'", e);
		} 
	}
	
	public StoredCertificate getCertificateToStoreInDb(KeyPairWithCertificate keyPairWithCertificate, StoredCertificateType type,
			PssUserOrGroup operator, StoredCertificate issuer) throws CertificateCreateException {
		try {
			// The private key is encrypted with keyEncryptor when the StoredPrivateKey is built;
			// encryption, key or scramble-key failures become CertificateCreateException.
			StoredPrivateKey spk = new StoredPrivateKey(StoredPrivateKeyType.CERTIFICATE, keyEncryptor, keyPairWithCertificate.keyPair().getPrivate());
			return new StoredCertificate(type, operator, keyPairWithCertificate.certificate(), spk, issuer, true);
		} catch (EncryptionKeyException | EncryptionFailureException | ScrambleKeyMissingException e) {
			throw new CertificateCreateException("Error during encryption of the certificate key", e);
		} catch(CertificateEncodingException e) {
			throw new CertificateCreateException("Error during certificate encoding ", e);
		}
	}
	
	/**
	 * Saves the specified Stored Certificates and private keys to the database.
	 *
	 */
	public void saveCertificateAndKeyPairInDb(List<StoredCertificate> storedCertsAndPrivateKey, BiConsumer<PssHibernateThreadContext, List<StoredCertificate>> prepareDb, BiConsumer<PssHibernateThreadContext, StoredCertificate> onCommit) {
		// The first element is treated as the root and handed to onCommit; an empty list throws
		// IndexOutOfBoundsException before any database context is opened.
		StoredCertificate root = storedCertsAndPrivateKey.get(0);
		try (PssHibernateThreadContext ctxt = databaseProvider.get()) {
			// prepareDb sees the whole list, in the same context, before anything is saved.
			prepareDb.accept(ctxt, storedCertsAndPrivateKey);
			for (StoredCertificate scpk : storedCertsAndPrivateKey) {
				// Each private key is saved before the certificate that holds it.
				ctxt.db.privateKeys.save(scpk.getPrivateKey());
				ctxt.db.certificates.save(scpk);
			}
			// onCommit runs inside the open context before commit, so whatever it writes is
			// committed together with the certificates; if anything throws earlier, commit is
			// skipped and try-with-resources still closes the context.
			onCommit.accept(ctxt, root);
			ctxt.commit();
		}
	}
}
