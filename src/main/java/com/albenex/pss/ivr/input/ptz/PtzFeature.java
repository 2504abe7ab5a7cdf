package com.albenex.pss.ivr.input.ptz;

public enum PtzFeature {
	/**
	 * Each constant names an axis or capability a controller can register.
	 */
	PAN, // left, right
	TILT, // up, down
	ZOOM, // in, out
	PRESETS, // presets for this camera
}
