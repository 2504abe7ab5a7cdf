package com.albenex.pss.manager.logic;

/**
 * The broad kind of a PssFileType: playable media (audio/video streams and still images), the
 * metadata and side-car files that go with media, debug output, and anything else.
 */
public enum PssFileTypeCategory {
	AV_STREAM,
	STILL_IMAGE,
	METADATA,
	SIDE_CAR,
	DEBUG,
	OTHER;

	/** Streams and still images. */
	public boolean isMedia() {
		return this == AV_STREAM || this == STILL_IMAGE;
	}

	public boolean isSideCar() {
		return this == SIDE_CAR;
	}

	public boolean isOther() {
		return this == OTHER;
	}
}
