package com.albenex.pss.platform;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Set;

/**
 * Creates platform keys and reads and writes key files (the key as JSON, see PlatformKey).
 */
public final class PlatformKeyUtil {
	public static final String KEY_FILE_EXTENSION = ".plk";

	private PlatformKeyUtil() {
	}

	private static Gson gson() {
		return MetadataGsonBuilder.createWebApiGson(false);
	}

	/** A new private key with a fresh key pair. */
	public static PlatformKey createKey(String id, Set<PlatformCapability> capabilities) {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance(PlatformKey.KEY_ALGORITHM);
			gen.initialize(new ECGenParameterSpec("secp256r1"));
			KeyPair pair = gen.generateKeyPair();
			Base64.Encoder enc = Base64.getEncoder();
			return new PlatformKey(id, capabilities, enc.encodeToString(pair.getPublic().getEncoded()),
					enc.encodeToString(pair.getPrivate().getEncoded()));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot create platform key: " + e.getMessage(), e);
		}
	}

	public static String toJson(PlatformKey key) {
		return gson().toJson(key);
	}

	/** The key in the JSON text, or null when the text holds no usable key. */
	public static PlatformKey fromJson(String json) throws JsonSyntaxException {
		PlatformKey k = gson().fromJson(json, PlatformKey.class);
		return (k == null || k.getId() == null) ? null : k;
	}

	/** The key in the file, or null when the file does not exist or holds no usable key. */
	public static PlatformKey readKey(File file) throws IOException, JsonSyntaxException {
		if (file == null || !file.isFile()) {
			return null;
		}
		return fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8));
	}

	/**
	 * Writes the key to "id[suffix].plk" in the directory (the current directory when null) and
	 * returns the file. A private key file is made readable by its owner only where supported.
	 */
	public static File writeKey(PlatformKey key, String suffix, File dir) throws IOException {
		File file = new File(dir == null ? new File(".") : dir, key.getId() + (suffix == null ? "" : suffix) + KEY_FILE_EXTENSION);
		Path path = file.toPath();
		if (key.isPrivate() && path.getFileSystem().supportedFileAttributeViews().contains("posix")) {
			Files.deleteIfExists(path);
			Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
		}
		Files.writeString(path, toJson(key), StandardCharsets.UTF_8);
		if (key.isPrivate()) {
			file.setReadable(false, false);
			file.setReadable(true, true);
			file.setWritable(false, false);
			file.setWritable(true, true);
		}
		return file;
	}
}
