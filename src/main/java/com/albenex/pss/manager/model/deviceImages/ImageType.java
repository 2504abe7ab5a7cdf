package com.albenex.pss.manager.model.deviceImages;

/**
 * The kinds of sub-image a device firmware image file can hold, and that are sent to a device
 * during an upgrade: the image for devices on legacy firmware, the recovery image, and the
 * filesystem and bootstrap images written from recovery mode.
 */
public enum ImageType {
	legacy(true, false),
	recovery(false, true),
	filesystem(false, true),
	bootstrap(true, true);

	private final boolean isFinal;
	private final boolean upgradeStatusSupported;

	ImageType(boolean isFinal, boolean upgradeStatusSupported) {
		this.isFinal = isFinal;
		this.upgradeStatusSupported = upgradeStatusSupported;
	}

	/**
	 * Whether the device boots the upgraded firmware after this image: recovery and filesystem images are
	 * intermediate steps, after which the device asks for the next image.
	 */
	public boolean isFinal() {
		return isFinal;
	}

	/**
	 * Whether the firmware this image leaves the device running reports its upgrade status (legacy firmware
	 * does not, so its version goes unchecked).
	 */
	public boolean isUpgradeStatusSupported() {
		return upgradeStatusSupported;
	}
}
