package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.dockcontroller.bas.DcHashSetAdto;
import com.albenex.pss.manager.logic.dockcontroller.bas.DeviceInfoAdto;
import com.albenex.pss.manager.logic.dockcontroller.bas.GlobalProfileSettingsAdto;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

/**
 * The data that dock controllers in RTA mode fetch from this server, serialised once and kept by
 * its SHA-256 hash, so that a dock controller can poll the hashes and fetch an item in chunks only
 * when it changed. The data is built again on each configuration change.
 */
public class BasCache {

	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private final PssServerListenerSet listeners;
	private final Gson gson = new Gson();

	private volatile Item deviceInfo;

	private final PssServerListener.ConfigChangeListener configListener = changes -> rebuild();

	private record Item(String hash, byte[] data) {
	}

	public BasCache(Logic logic, PssServerListenerSet listeners) {
		this.logic = logic;
		this.listeners = listeners;
	}

	/** Builds the data and follows configuration changes. */
	public void initialise() {
		rebuild();
		listeners.addServerListener(configListener);
	}

	public void shutdown() {
		listeners.removeServerListener(configListener);
		deviceInfo = null;
	}

	private void rebuild() {
		try {
			deviceInfo = item(gson.toJson(buildDeviceInfo()).getBytes(StandardCharsets.UTF_8));
			LOG.info("RTA device information: %s (%s bytes)", deviceInfo.hash(), deviceInfo.data().length);
		} catch (Throwable t) {
			LOG.error(t, "Failed to build RTA device information");
		}
	}

	/**
	 * The device information from the server's settings. The profile, device and Wi-Fi lists are
	 * not filled here (see the report of this class's part).
	 */
	private DeviceInfoAdto buildDeviceInfo() {
		SettingsController settings = logic.getSettings();
		DeviceInfoAdto info = new DeviceInfoAdto();
		info.globalProfileSettings = new GlobalProfileSettingsAdto();
		info.localBaseStationUuid = Basestation.LOCAL.getUuid();
		info.useHardBurnin = logic.getInitSettings().useHardBurnin();
		info.shiftLongFieldTrips = settings.isShiftLongFieldTrips();
		info.maxShiftTimeMinutes = settings.getMaxShiftTimeMinutes();
		info.touchAssignMinChargeTimeMins = settings.get().getTouchAssignMinChargeTimeMinutes();
		return info;
	}

	private static Item item(byte[] data) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
		return new Item(HexFormat.of().formatHex(digest), data);
	}

	public DcHashSetAdto getHashes() {
		DcHashSetAdto hashes = new DcHashSetAdto();
		Item di = deviceInfo;
		if (di != null) {
			hashes.deviceInfo = di.hash();
			hashes.deviceInfoSize = di.data().length;
		}
		return hashes;
	}

	/**
	 * Up to size bytes of the item with the hash, from the offset; empty at or past its end.
	 *
	 * @throws FileNotFoundException when no current item has the hash
	 */
	public byte[] fetchChunk(String hash, long offset, int size) throws FileNotFoundException {
		Item di = deviceInfo;
		if (di == null || !di.hash().equalsIgnoreCase(hash)) {
			throw new FileNotFoundException("No RTA data with hash " + hash);
		}
		if (offset < 0 || size < 0) {
			throw new IllegalArgumentException("Negative offset or size");
		}
		int from = (int) Math.min(offset, di.data().length);
		int to = (int) Math.min((long) from + size, di.data().length);
		return Arrays.copyOfRange(di.data(), from, to);
	}
}
