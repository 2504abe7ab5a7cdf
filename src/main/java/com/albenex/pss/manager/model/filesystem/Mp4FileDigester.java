package com.albenex.pss.manager.model.filesystem;

import java.io.File;
import java.io.IOException;
import java.util.List;

import com.albenex.pss.manager.model.Digest;

/**
 * The digests of an MP4 file (an export or a converted recording) as the audit log records them: the hash of the
 * whole file with each of the digest types checked, strongest first.
 */
public final class Mp4FileDigester {

	private Mp4FileDigester() {
	}

	public static List<Digest> createDigests(File file) throws IOException {
		return PssFileDigester.createDigests(file, DigestController.DIGESTS_BY_PREFERENCE);
	}
}
