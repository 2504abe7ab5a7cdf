package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.manager.model.DeviceProfileFamily;

/**
 * What a device can do, as far as the server needs to know: its family, its radios, and the
 * features its firmware and agent offer. A feature not named by an implementation is not
 * supported.
 */
public interface DeviceCapabilities {
	DeviceProfileFamily getFamily();

	boolean hasWifi();

	default boolean hasLte() {
		return false;
	}

	/** Whether the device fetches its configuration itself, rather than having it pushed. */
	default boolean willFetchConfig() {
		return false;
	}

	/** Whether the device upgrades its own firmware, rather than being upgraded by the server. */
	default boolean willSelfUpgrade() {
		return false;
	}

	default boolean canEsimProvision() {
		return false;
	}

	default boolean supportsTwoWayAudio() {
		return false;
	}

	default boolean supportsTwoWayAudioAcousticEchoCancellation() {
		return false;
	}

	default boolean hasCaLegacyWifiDirect() {
		return false;
	}

	default boolean hasWifiApMode() {
		return false;
	}

	/** Whether the device's profiles are brought up to date automatically. */
	default boolean shouldAutoUpdateProfiles() {
		return false;
	}

	default boolean supportBlePairing() {
		return false;
	}

	default boolean supportBluetoothPairing() {
		return false;
	}

	default boolean supportDualRecordLowBitrate() {
		return false;
	}

	default boolean supportsBurninField(String fieldName) {
		return false;
	}

	default boolean supportsParv2() {
		return false;
	}

	default boolean supportRatf() {
		return false;
	}

	default boolean supportStateCapture() {
		return false;
	}

	/** The download bandwidth limit used when nothing else sets one; 0 means no limit. */
	default long getDefaultMaxDownloadBandwidthBps() {
		return 0;
	}

	default boolean isVehicle() {
		return false;
	}

	default boolean hasTouchAssign() {
		return false;
	}

	default boolean hasServiceRequired() {
		return false;
	}

	/** Whether the device is upgraded automatically when a newer default image is set. */
	default boolean hasAutoUpgrade() {
		return true;
	}

	default boolean canRemoteControlRecording() {
		return false;
	}

	default boolean hasCapability(DeviceCapability cap) {
		return false;
	}
}
