/*
 * Builds a ConnectionInfo for a URL that lists the server's trust roots, and signs it with every
 * signer chain the VMCA status checker currently reports. generate first checks whether signing is
 * possible now, then maps the stored trust roots to trust-anchor DTOs, builds the object and signs
 * it. For each signer chain, signing decodes the chain to X.509, decrypts the leaf's stored
 * private key with the certificate logic's encryptor, and pairs the two into a JSON Web Key. Any
 * decode, decrypt or key-building failure is wrapped in ConnectionInfoGenerationException and ends
 * the call.
 */
package com.albenex.pss.manager.logic.certificates.connectioninfo;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.VmcaStatusChecker;
import com.albenex.pss.manager.logic.certificates.common.StoredCertificateUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.webserver.api.dto.X509TrustAnchorAdto;
import com.albenex.pss.util.jose.JwsUtil;
import com.google.gson.Gson;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.lang.JoseException;

/**
 * Creates and signs a ConnectionInfo structure.
 *
 */
public class ConnectionInfoGenerator {
	
	/**
	 * Shared serializer that turns the ConnectionInfo into the JSON payload that gets signed.
	 */
	private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();
	
	private final CertificateLogic certificateLogic;
	private final VmcaStatusChecker vmcaStatusChecker;
	
	public ConnectionInfoGenerator(CertificateLogic certificateLogic, VmcaStatusChecker vmcaStatusChecker) {
		this.certificateLogic = certificateLogic;
		this.vmcaStatusChecker = vmcaStatusChecker;
	}

	public ConnectionInfo generate(String url) throws ConnectionInfoGenerationException {
		// Returns null rather than throwing when signing is not possible, so callers must handle a
		// null result; trust roots are not read in that case.
		if (!vmcaStatusChecker.canSignConnectionInfoRightNow()) {
			return null;
		}
		
		List<X509TrustAnchorAdto> trustRoots = getServerTrustRoots().stream().map(certificateLogic::mkTrustAnchorAdto).toList();
		ConnectionInfo connectionInfo = new ConnectionInfo(url, trustRoots);
		signConnectionInfo(connectionInfo);
		return  connectionInfo;
	}
	
	private List<StoredCertificate> getServerTrustRoots() {
		return certificateLogic.vmCertLogic().getServerTrustRoots();
	}

	/**
	 * Builds one JWS key per signer chain and then signs once with all of them; a failure on any
	 * chain throws before JwsUtil.sign is reached.
	 */
	private void signConnectionInfo(ConnectionInfo connectionInfo) throws ConnectionInfoGenerationException {
		List<StoredCertificateChain> signingCerts = vmcaStatusChecker.getSigning().getSigners();

		ArrayList<PublicJsonWebKey> signingKeys = new ArrayList<>();
		for (StoredCertificateChain signingCert : signingCerts) {
			List<X509Certificate> x509Chain;
			try {
				 x509Chain = StoredCertificateUtil.convertStoredCertificateChainToX509(signingCert);
			} catch (GeneralSecurityException e) {
				throw new ConnectionInfoGenerationException("Failed to decode signing certificate chain", e);
			}

			// The private key comes from the chain's leaf certificate, while makeJwsSigningKey
			// takes the public key from the first certificate of the decoded chain, so the two
			// must match.
			PrivateKey signingKey = getVmSigningKey(signingCert.getLeafCert());
			signingKeys.add(makeJwsSigningKey(x509Chain, signingKey));
		}
		// The JSON form of the object is the payload, and the object itself is passed as well.
		JwsUtil.sign(GSON.toJson(connectionInfo), signingKeys, connectionInfo);
	}
	
	private PrivateKey getVmSigningKey(StoredCertificate signingCert) throws ConnectionInfoGenerationException {
		KeyEncryptor encryptor = certificateLogic.getEncryptor();
		try {
			return StoredCertificateUtil.getPrivateKeyFromStoredCertificate(encryptor, signingCert);
		} catch (KeyInvalidException | ScrambleKeyMissingException | GeneralSecurityException | DecryptionFailureException e) {
			throw new ConnectionInfoGenerationException("Failed to decrypt signing key", e);
		}
	}
	
	private PublicJsonWebKey makeJwsSigningKey(List<X509Certificate> x509Chain, PrivateKey signingKey) throws ConnectionInfoGenerationException {
		try {
			// An empty chain makes get(0) throw IndexOutOfBoundsException, which is not wrapped in
			// ConnectionInfoGenerationException.
			PublicJsonWebKey jwsSigningKey = PublicJsonWebKey.Factory.newPublicJwk(x509Chain.get(0).getPublicKey());
			jwsSigningKey.setPrivateKey(signingKey);
			jwsSigningKey.setCertificateChain(x509Chain);
			return jwsSigningKey;
		} catch (JoseException e) {
			throw new ConnectionInfoGenerationException("Failed to create JWS signing key", e);
		}
	}

}
