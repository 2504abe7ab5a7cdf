/*
 * Builds a LocalCsrSigningHandler bound to one issuer. get takes the issuing leaf certificate from
 * the live certificate cache and decodes it to X.509. It decrypts that certificate's stored
 * private key and decodes it with the stored algorithm. It then pairs issuer and key in a
 * CsrSigner, next to a database handler for the requested type and the caller's audit handler and
 * validity. A new handler is made on every call, so it always uses whatever issuer the cache holds
 * at that moment.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.LiveCertificateCache;
import com.albenex.pss.manager.logic.certificates.PrivateKeyDecoder;
import com.albenex.pss.manager.logic.certificates.X509Decoder;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.security.StoredPrivateKey;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;

public class LocalCsrSigningHandlerFactory {

	private final CsrSignerDbHandlerFactory csrSignerDbHandlerFactory;
	private final X509Decoder csrX509Decoder;
	private final PrivateKeyDecoder privateKeyDecoder;
	private final KeyEncryptor keyEncryptor;

	public LocalCsrSigningHandlerFactory(CsrSignerDbHandlerFactory csrSignerDbHandlerFactory, X509Decoder csrX509Decoder,
			PrivateKeyDecoder privateKeyDecoder, KeyEncryptor keyEncryptor) {
		this.csrSignerDbHandlerFactory = csrSignerDbHandlerFactory;
		this.csrX509Decoder = csrX509Decoder;
		this.privateKeyDecoder = privateKeyDecoder;
		this.keyEncryptor = keyEncryptor;
	}

	public LocalCsrSigningHandler get(LiveCertificateCache signer, StoredCertificateType type,
			CsrSignerAuditHandler auditHandler, Duration validity)
			throws KeyInvalidException, DecryptionFailureException, GeneralSecurityException,
			EncryptionKeyException, CertificateLogic.CertificateSigningException {
		// The same stored issuer record feeds both the CsrSigner and the database handler, so the
		// database handler is given the record whose key does the signing.
		StoredCertificate issuerDb = signer.getIssuing().getLeafCert();
		X509Certificate issuerX509 = csrX509Decoder.decode(issuerDb);
		return new LocalCsrSigningHandler(new CsrSigner(issuerX509, getPrivateKeyForSigning(issuerDb)),
				csrSignerDbHandlerFactory.get(type, issuerDb), validity, auditHandler);
	}

	private PrivateKey getPrivateKeyForSigning(StoredCertificate issuer)
			throws KeyInvalidException, DecryptionFailureException, EncryptionKeyException, GeneralSecurityException {
		// The stored key is decrypted by its key id first and only then parsed with the recorded
		// algorithm. Nothing is cached, so each handler decrypts afresh.
		StoredPrivateKey issuerPrivateKey = issuer.getPrivateKey();
		return privateKeyDecoder.decodePrivateKey(
				keyEncryptor.decryptBytes(issuerPrivateKey.getKeyId(), issuerPrivateKey.getScrambledPrivateKey()),
				issuerPrivateKey.getPrivateKeyAlgorithm());
	}

}
