package com.albenex.pss.manager.model.vds;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * The certificate a web server listen address serves: a PKCS#12 file with its passphrase (as
 * ISO-8859-1 bytes) and the alias of the entry to use. Stored as part of the JSON settings.
 */
public class VdsCertificate implements Serializable {
	private static final long serialVersionUID = 1L;

	/** No certificate; the listen address then serves plain HTTP or a generated certificate. */
	public static final VdsCertificate EMPTY_CERTIFICATE = new VdsCertificate(new byte[0], new byte[0], null);

	private final byte[] certificate;
	private final byte[] passphrase;
	private final String alias;

	public VdsCertificate(byte[] certificate, byte[] passphrase, String alias) {
		this.certificate = certificate;
		this.passphrase = passphrase;
		this.alias = alias;
	}

	/** The PKCS#12 file. */
	public byte[] getCertificate() {
		return certificate;
	}

	/** The passphrase of the PKCS#12 file, as ISO-8859-1 bytes. */
	public byte[] getPassphrase() {
		return passphrase;
	}

	public String getAlias() {
		return alias;
	}

	/** True if there is no certificate. */
	public boolean isEmpty() {
		return certificate == null || certificate.length == 0;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VdsCertificate that && Arrays.equals(certificate, that.certificate)
				&& Arrays.equals(passphrase, that.passphrase) && Objects.equals(alias, that.alias);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(certificate) * 31 + Objects.hashCode(alias);
	}

	/** Names the alias only, never the passphrase. */
	@Override
	public String toString() {
		return isEmpty() ? "VdsCertificate[empty]" : "VdsCertificate[" + alias + "]";
	}
}
