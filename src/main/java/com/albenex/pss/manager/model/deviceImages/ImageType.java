package com.albenex.pss.manager.model.deviceImages;

/**
 * The kinds of sub-image a device firmware image file can hold, and that are sent to a device
 * during an upgrade: the image for devices on legacy firmware, the recovery image, and the
 * filesystem and bootstrap images written from recovery mode.
 */
public enum ImageType {
	legacy,
	recovery,
	filesystem,
	bootstrap
}
