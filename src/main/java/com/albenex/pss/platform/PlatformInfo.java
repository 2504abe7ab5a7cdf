package com.albenex.pss.platform;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What a manager running on a managed platform (an edge controller) reports about it: its serial
 * number and the platform keys installed there (public parts only). A site sends it up with its
 * configuration versions so the central manager can see which keys it still has to add or remove.
 * <p>
 * The installed keys also decide which change requests this platform accepts
 * (PlatformChangeDispatcher). They are key files in the "keys" folder of the "platform" folder
 * under the application data folder, and the serial number is the text of its "serial" file.
 * get() is null when there is no platform folder (not a managed platform).
 */
public class PlatformInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Log LOG = Log.makeLog();

	public String serialNumber;
	public List<PlatformKey> keys = new ArrayList<>();

	public PlatformInfo() {
	}

	public boolean isKeySet(String id) {
		return keys != null && keys.stream().anyMatch(k -> id.equals(k.getId()));
	}

	/** True only when the key list is known and lacks the key. */
	public boolean isKeyUnset(String id) {
		return keys != null && !isKeySet(id);
	}

	/** This machine's platform info, or null when it is not a managed platform. */
	public static PlatformInfo get() {
		try {
			File dir = getPlatformDir();
			if (!dir.isDirectory()) {
				return null;
			}
			PlatformInfo info = new PlatformInfo();
			File serial = new File(dir, "serial");
			info.serialNumber = serial.isFile() ? Files.readString(serial.toPath(), StandardCharsets.UTF_8).trim() : null;
			info.keys = readInstalledKeys();
			return info;
		} catch (IOException e) {
			LOG.warn("Cannot read platform info: %s", e.getMessage());
			return null;
		}
	}

	static File getPlatformDir() throws IOException {
		return new File(OsUtil.getAppDataDir(), "platform");
	}

	static File getKeysDir() throws IOException {
		return new File(getPlatformDir(), "keys");
	}

	/** The public parts of the installed keys; unreadable files are skipped. */
	static List<PlatformKey> readInstalledKeys() throws IOException {
		List<PlatformKey> result = new ArrayList<>();
		File[] files = getKeysDir().listFiles((d, n) -> n.endsWith(PlatformKeyUtil.KEY_FILE_EXTENSION));
		if (files == null) {
			return result;
		}
		for (File f : files) {
			try {
				PlatformKey k = PlatformKeyUtil.readKey(f);
				if (k != null) {
					result.add(k.toPublicKey());
				}
			} catch (JsonSyntaxException | IOException e) {
				LOG.warn("Skipping unreadable platform key file %s: %s", f, e.getMessage());
			}
		}
		return result;
	}

	/** Installs the public part of the key, replacing an installed key of the same ID. */
	static void installKey(PlatformKey key) throws IOException {
		File dir = getKeysDir();
		Files.createDirectories(dir.toPath());
		removeKey(key.getId());
		PlatformKeyUtil.writeKey(key.toPublicKey(), null, dir);
	}

	/** Removes the installed key of that ID; false when there was none. */
	static boolean removeKey(String id) throws IOException {
		boolean removed = false;
		File[] files = getKeysDir().listFiles((d, n) -> n.endsWith(PlatformKeyUtil.KEY_FILE_EXTENSION));
		if (files == null) {
			return false;
		}
		for (File f : files) {
			PlatformKey k;
			try {
				k = PlatformKeyUtil.readKey(f);
			} catch (JsonSyntaxException | IOException e) {
				continue;
			}
			if (k != null && id.equals(k.getId())) {
				Files.delete(f.toPath());
				removed = true;
			}
		}
		return removed;
	}
}
