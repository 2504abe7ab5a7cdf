package com.albenex.pss.manager.model.deviceImages;

/**
 * How much of a device image file is read when it is loaded: a new upload is validated in full (every
 * sub-image read and its checksum compared), an image already accepted into the database is read only as far
 * as its metadata.
 */
public enum DeviceImageFileLoadMode {
	VALIDATE,
	METADATA_ONLY
}
