package com.albenex.pss.platform;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * A platform signing key: an ID, the capabilities it is trusted with and an EC key pair (Base64
 * X.509 public part, Base64 PKCS#8 private part, the latter null for a public key). Plain fields so
 * Gson can write it into key files and change requests (KeyAdd), and Java serialisation into the
 * signed request body.
 * <p>
 * EC P-256 with SHA-256 is used.
 */
public class PlatformKey implements Serializable {
	private static final long serialVersionUID = 1L;

	static final String KEY_ALGORITHM = "EC";
	static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

	private String id;
	private Set<PlatformCapability> capabilities;
	private String publicKey;
	private String privateKey;

	/** For Gson. */
	protected PlatformKey() {
	}

	public PlatformKey(String id, Set<PlatformCapability> capabilities, String publicKey, String privateKey) {
		this.id = id;
		this.capabilities = capabilities == null ? null : EnumSet.copyOf(capabilitiesOrEmpty(capabilities));
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	private static Set<PlatformCapability> capabilitiesOrEmpty(Set<PlatformCapability> caps) {
		EnumSet<PlatformCapability> s = EnumSet.noneOf(PlatformCapability.class);
		for (PlatformCapability c : caps) {
			// names unknown to this build are read by Gson as null
			s.add(c == null ? PlatformCapability.unrecognised : c);
		}
		return s;
	}

	public String getId() {
		return id;
	}

	public Set<PlatformCapability> getCapabilities() {
		return capabilities == null ? Collections.emptySet() : Collections.unmodifiableSet(capabilitiesOrEmpty(capabilities));
	}

	public boolean hasCapability(PlatformCapability capability) {
		return capability != PlatformCapability.unrecognised && getCapabilities().contains(capability);
	}

	public boolean isPrivate() {
		return privateKey != null;
	}

	/** The same key without its private part. */
	public PlatformKey toPublicKey() {
		return new PlatformKey(id, capabilities, publicKey, null);
	}

	public PublicKey getJavaPublicKey() throws GeneralSecurityException {
		if (publicKey == null) throw new GeneralSecurityException("Key " + id + " has no public part");
		return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
	}

	public PrivateKey getJavaPrivateKey() throws GeneralSecurityException {
		if (privateKey == null) throw new GeneralSecurityException("Key " + id + " is not a private key");
		return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
	}

	/** Whether both are the same key (same ID and public part). */
	public boolean sameKey(PlatformKey other) {
		return other != null && id != null && id.equals(other.id) && publicKey != null && publicKey.equals(other.publicKey);
	}

	@Override
	public String toString() {
		return "platform key " + id + (isPrivate() ? " (private)" : "");
	}
}
