package com.albenex.pss.platform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A platform change request as it travels: the request in its serialised form (Base64) and the
 * signatures over exactly those bytes, one per signing key. An unsigned request has no
 * signatures. Plain fields, so Gson writes it as JSON for files and the web API.
 * <p>
 * The request classes are Serializable, so the request is carried Java-serialised and read back
 * only after a signature has been checked (see PlatformChangeUtil).
 */
public class PlatformChangeRequestEnvelope implements Serializable {
	private static final long serialVersionUID = 1L;

	public static class Signature implements Serializable {
		private static final long serialVersionUID = 1L;

		public String keyId;
		/** Base64 signature over the decoded request bytes. */
		public String signature;

		public Signature() {
		}

		public Signature(String keyId, String signature) {
			this.keyId = keyId;
			this.signature = signature;
		}
	}

	/** Base64 of the serialised PlatformChangeRequest. */
	public String request;
	public List<Signature> signatures = new ArrayList<>();
	/** Serial number of the one device the request is for; null if it is not tied to one. */
	public String targetDeviceSerialNumber;

	public PlatformChangeRequestEnvelope() {
	}

	public boolean isSigned() {
		return signatures != null && !signatures.isEmpty();
	}
}
