package com.albenex.pss.manager.model.filesystem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.albenex.pss.manager.model.Digest;

/**
 * The digests of a device recording file (.pss) as the audit log records them for downloaded footage: the hash
 * of the whole file for each requested type. Types without a hash algorithm (the JWS signature wrapper) are
 * skipped.
 */
public final class PssFileDigester {

	private PssFileDigester() {
	}

	public static List<Digest> createDigests(File file, Digest.DigestType[] types) throws IOException {
		List<Digest.DigestType> hashTypes = new ArrayList<>();
		for (Digest.DigestType type : types) {
			if (type != Digest.DigestType.JWS_WRAPPER) {
				hashTypes.add(type);
			}
		}
		return DigestController.createDigestData(file, hashTypes.toArray(new Digest.DigestType[0]));
	}
}
