/*
 * Gathers stored certificates and keys into serializable metadata. Each certificate is sorted into
 * lists by its type mappings, and the private material meant to be shared is decrypted. CaMetadata
 * carries one certificate as Base64 DER with withdrawn, live and issuing flags, and optionally a
 * decrypted private key. The outer object is only built through create or unavailable, and both
 * call recomputeHash after every field is set.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateTypeMapping;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.security.StoredPrivateKeyType;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CertificateConfigurationMetadata extends AutoHashingConfigurationMetadataElement
{
	private static final Log LOG = Log.makeLog();

	public static class CaMetadata
	{
		//A Base64 representation of Der bytes
		public String cert;

		//This is populated depending on what the caller of this metadata is authorized to see.
		//It will only be present for estateAuthCerts and androidAuthCerts
		public String privateKey;

		//For "private" info, the algorithm that the CA provided uses
		public String privateKeyAlg;

		//If the certificate has been withdrawn
		public boolean withdrawn;

		//If the CA has a stored private key
		public boolean live;

		//If the CA is issuing
		public Boolean issuing;

		//For serialization
		protected CaMetadata() { }

		/**
		 * Fills only the public fields. live reports that a private key record exists without
		 * exposing it, and privateKey and privateKeyAlg stay null.
		 */
		public CaMetadata(StoredCertificate sc)
		{
			cert = StringUtil.toBase64(sc.getCertificate());
			withdrawn = sc.getWithdrawnDate() != null;
			live = sc.getPrivateKey() != null;
			issuing = sc.isIssuing();
		}

		public CaMetadata(StoredCertificate sc, KeyEncryptor encryptor, boolean includePrivateKey) throws EncryptionKeyException
		{
			this(sc);

			StoredPrivateKey spk = sc.getPrivateKey();

			// this(sc) runs first because the check below reads withdrawn. The key is decrypted
			// only when it is requested, the certificate is not withdrawn and a key exists.
			if (includePrivateKey && !withdrawn && spk != null)
			{
				try
				{
					// On KeyInvalidException or DecryptionFailureException the error is logged and
					// privateKey and privateKeyAlg stay null. EncryptionKeyException is not caught
					// and ends the whole build.
					privateKey = StringUtil.toBase64(encryptor.decryptBytes(spk.getKeyId(), spk.getScrambledPrivateKey()));
					privateKeyAlg = spk.getPrivateKeyAlgorithm();
				}
				catch (KeyInvalidException e)
				{
					LOG.error(e, "Cannot replicate estate auth CA private key");
				}
				catch (DecryptionFailureException e)
				{
					LOG.error(e, "Cannot replicate estate auth CA private key, unable to decrypt");
				}
			}
		}

		/**
		 * Decodes the Base64 text back into the DER bytes taken from the stored certificate.
		 */
		public byte[] getCert()
		{
			return StringUtil.base64toByteArray(cert);
		}
	}

	/**
	 * Stays false for the serialization constructor and unavailable(), where all lists and the BLE
	 * key remain null. The building constructor sets it to true.
	 */
	private boolean available;

	private List<CaMetadata> estateAuthCerts;
	private String estateBleKey;
	private List<CaMetadata> androidAuthCerts;

	private boolean footageSigningEnabled;
	private List<CaMetadata> vmCaTrustRoots;

	private List<CaMetadata> vmaServerTrustAnchors;
	private List<CaMetadata> vmaClientTrustAnchors;

	protected CertificateConfigurationMetadata() { }

	private CertificateConfigurationMetadata(List<StoredCertificate> certs, List<StoredPrivateKey> keys, KeyEncryptor encryptor, boolean footageSigningEnabled) throws ScrambleKeyMissingException, EncryptionKeyException
	{
		this.available = true;
		this.estateAuthCerts = new ArrayList<>();
		this.androidAuthCerts = new ArrayList<>();
		this.vmCaTrustRoots = new ArrayList<>();
		this.vmaServerTrustAnchors = new ArrayList<>();
		this.vmaClientTrustAnchors = new ArrayList<>();
		this.footageSigningEnabled = footageSigningEnabled;

		// A certificate is added once per mapping. For example, one mapped as both COMPAPP_AUTH_CA
		// and ANDROID_SSL_CA lands in both lists and has its key decrypted twice. Any type without
		// a case here is ignored.
		for (StoredCertificate sc : certs)
		{
			for (StoredCertificateTypeMapping mapping : sc.getTypes())
			{
				switch (mapping.getCertificateType())
				{
					// Auth CAs keep withdrawn entries, flagged and without a key. The three
					// trust-root lists below drop withdrawn certificates and never carry private
					// keys.
					case COMPAPP_AUTH_CA:
						estateAuthCerts.add(new CaMetadata(sc, encryptor, true));
						break;
					case ANDROID_SSL_CA:
						androidAuthCerts.add(new CaMetadata(sc, encryptor, true));
						break;
					case FOOTAGE_SIGNING_CA:
						if (sc.getWithdrawnDate() == null)
						{
							vmCaTrustRoots.add(new CaMetadata(sc));
						}
						break;
					case SERVER_TRUST_ROOT:
						if (sc.getWithdrawnDate() == null)
						{
							vmaServerTrustAnchors.add(new CaMetadata(sc));
						}
						break;
					case CLIENT_TRUST_ROOT:
						if (sc.getWithdrawnDate() == null)
						{
							vmaClientTrustAnchors.add(new CaMetadata(sc));
						}
						break;
				}
			}
		}

		// Each ESTATE_BLE_KEY is decrypted in turn, and the last one that succeeds is kept. A
		// failure leaves any earlier value, or null, in place.
		for (StoredPrivateKey spk : keys)
		{
			if (spk.getType() == StoredPrivateKeyType.ESTATE_BLE_KEY)
			{
				try
				{
					estateBleKey = StringUtil.toBase64(encryptor.decryptBytes(spk.getKeyId(), spk.getScrambledPrivateKey()));
				}
				catch (KeyInvalidException e)
				{
					LOG.error(e, "Cannot replicate estate BLE key");
				}
				catch (DecryptionFailureException e)
				{
					LOG.error(e, "Cannot replicate estate BLE key, unable to decrypt");
				}
			}
		}
	}

	/**
	 * The constructor is private, so this method is the only way to get a filled and hashed
	 * instance.
	 */
	public static CertificateConfigurationMetadata create(List<StoredCertificate> certs, List<StoredPrivateKey> keys, KeyEncryptor encryptor, boolean footageSigningEnabled) throws ScrambleKeyMissingException, EncryptionKeyException
	{
		CertificateConfigurationMetadata certificateConfigurationMetadata = new CertificateConfigurationMetadata(certs, keys, encryptor, footageSigningEnabled);
		certificateConfigurationMetadata.recomputeHash();
		return certificateConfigurationMetadata;
	}

	public static CertificateConfigurationMetadata unavailable()
	{
		CertificateConfigurationMetadata metadata = new CertificateConfigurationMetadata();
		metadata.recomputeHash();
		return metadata;
	}

	public boolean isAvailable()
	{
		return available;
	}

	public List<CaMetadata> getEstateAuthCerts()
	{
		return estateAuthCerts;
	}

	/**
	 * The stored string is null when no ESTATE_BLE_KEY was found or every decryption failed.
	 */
	public byte[] getEstateBleKey()
	{
		return StringUtil.base64toByteArray(estateBleKey);
	}

	public List<CaMetadata> getAndroidAuthCerts()
	{
		return androidAuthCerts;
	}

	public List<CaMetadata> getVmCaTrustRoots()
	{
		return vmCaTrustRoots;
	}

	public List<CaMetadata> getVmServerTrustAnchors()
	{
		return vmaServerTrustAnchors;
	}

	public List<CaMetadata> getVmClientTrustAnchors()
	{
		return vmaClientTrustAnchors;
	}

	public boolean isFootageSigningEnabled()
	{
		return footageSigningEnabled;
	}
}
