package com.albenex.pss.platform;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * Signs, verifies, reads and writes platform change requests (see PlatformChangeRequestEnvelope).
 * A request is only read back out of an envelope through verify, which needs a valid signature by
 * one of the given trusted keys: an unsigned or unverifiable request never yields a request.
 */
public final class PlatformChangeUtil {
	public static final String REQUEST_FILE_EXTENSION = ".plcr";

	/** Classes a signed request may hold once its signature has been checked. */
	private static final ObjectInputFilter REQUEST_FILTER = ObjectInputFilter.Config.createFilter(
			"maxdepth=20;maxbytes=67108864;com.albenex.pss.**;java.lang.*;java.util.*;java.time.*;!*");

	private PlatformChangeUtil() {
	}

	/** A verified request and the keys whose signatures were valid. */
	public record Verified(PlatformChangeRequest request, List<PlatformKey> signers) {
	}

	public static PlatformChangeRequestEnvelope serializeUnsigned(PlatformChangeRequest req) throws IOException {
		PlatformChangeRequestEnvelope env = new PlatformChangeRequestEnvelope();
		env.request = Base64.getEncoder().encodeToString(serialize(req));
		return env;
	}

	/** The request signed with every given private key. */
	public static PlatformChangeRequestEnvelope sign(PlatformChangeRequest req, List<PlatformKey> privateKeys) throws IOException {
		if (privateKeys == null || privateKeys.isEmpty()) {
			throw new IllegalArgumentException("Signing keys required");
		}
		PlatformChangeRequestEnvelope env = serializeUnsigned(req);
		byte[] body = Base64.getDecoder().decode(env.request);
		for (PlatformKey k : privateKeys) {
			try {
				Signature s = Signature.getInstance(PlatformKey.SIGNATURE_ALGORITHM);
				s.initSign(k.getJavaPrivateKey());
				s.update(body);
				env.signatures.add(new PlatformChangeRequestEnvelope.Signature(k.getId(), Base64.getEncoder().encodeToString(s.sign())));
			} catch (GeneralSecurityException e) {
				throw new IOException("Cannot sign with " + k + ": " + e.getMessage(), e);
			}
		}
		return env;
	}

	/**
	 * Signs a request that was written unsigned. The expiry is set from signing time: from
	 * expireAfter when given, otherwise from the signing-time expiry the request carries; a fixed
	 * expiry it already has is kept otherwise.
	 */
	public static PlatformChangeRequestEnvelope signUnsigned(PlatformChangeRequestEnvelope unsigned, TemporalAmount expireAfter,
			List<PlatformKey> privateKeys) throws IOException {
		if (unsigned == null || unsigned.request == null) {
			throw new IOException("No request");
		}
		if (unsigned.isSigned()) {
			throw new IOException("Request is already signed");
		}
		// The request was made by the operator who is now signing it, so reading it back here
		// is trusting no one else's bytes.
		PlatformChangeRequest req = deserialize(Base64.getDecoder().decode(unsigned.request));
		Instant now = Instant.now();
		if (expireAfter != null) {
			req.expires = Date.from(now.plus(expireAfter));
		} else if (req.signingTimeExpirySeconds != null) {
			req.expires = Date.from(now.plusSeconds(req.signingTimeExpirySeconds));
		}
		req.signingTimeExpirySeconds = null;
		return sign(req, privateKeys);
	}

	/**
	 * The request, when at least one signature is valid for a trusted key of the same ID; otherwise
	 * a GeneralSecurityException. Only the keys whose signature was valid are returned as signers.
	 */
	public static Verified verify(PlatformChangeRequestEnvelope env, List<PlatformKey> trustedKeys) throws GeneralSecurityException, IOException {
		if (env == null || env.request == null) {
			throw new GeneralSecurityException("No request");
		}
		if (!env.isSigned()) {
			throw new GeneralSecurityException("Request is not signed");
		}
		byte[] body;
		try {
			body = Base64.getDecoder().decode(env.request);
		} catch (IllegalArgumentException e) {
			throw new GeneralSecurityException("Request is not readable");
		}
		List<PlatformKey> signers = new ArrayList<>();
		for (PlatformChangeRequestEnvelope.Signature sig : env.signatures) {
			if (sig == null || sig.keyId == null || sig.signature == null) continue;
			for (PlatformKey k : trustedKeys == null ? List.<PlatformKey>of() : trustedKeys) {
				if (!sig.keyId.equals(k.getId())) continue;
				try {
					Signature s = Signature.getInstance(PlatformKey.SIGNATURE_ALGORITHM);
					s.initVerify(k.getJavaPublicKey());
					s.update(body);
					if (s.verify(Base64.getDecoder().decode(sig.signature)) && !signers.contains(k)) {
						signers.add(k);
					}
				} catch (GeneralSecurityException | IllegalArgumentException e) {
					// a bad signature or key counts as no signature
				}
			}
		}
		if (signers.isEmpty()) {
			throw new GeneralSecurityException("No valid signature by a trusted key");
		}
		return new Verified(deserialize(body), signers);
	}

	public static PlatformChangeRequestEnvelope read(File file) throws IOException {
		try {
			PlatformChangeRequestEnvelope env = MetadataGsonBuilder.createWebApiGson(false)
					.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8), PlatformChangeRequestEnvelope.class);
			if (env == null || env.request == null) {
				throw new IOException("No change request in " + file);
			}
			return env;
		} catch (JsonSyntaxException e) {
			throw new IOException("Invalid change request file " + file + ": " + e.getMessage(), e);
		}
	}

	/** Writes the envelope to a new time-stamped file in the directory (the current one when null). */
	public static File write(PlatformChangeRequestEnvelope env, File dir) throws IOException {
		String name = "change-request-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date())
				+ (env.isSigned() ? "" : "-unsigned") + REQUEST_FILE_EXTENSION;
		File file = new File(dir == null ? new File(".") : dir, name);
		Files.writeString(file.toPath(), MetadataGsonBuilder.createWebApiGson(false).toJson(env), StandardCharsets.UTF_8);
		return file;
	}

	private static byte[] serialize(PlatformChangeRequest req) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(req);
		}
		return bos.toByteArray();
	}

	private static PlatformChangeRequest deserialize(byte[] body) throws IOException {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(body))) {
			ois.setObjectInputFilter(REQUEST_FILTER);
			Object o = ois.readObject();
			if (!(o instanceof PlatformChangeRequest req)) {
				throw new InvalidObjectException("Not a platform change request");
			}
			return req;
		} catch (ClassNotFoundException e) {
			throw new InvalidObjectException("Unknown class in change request: " + e.getMessage());
		}
	}
}
