package com.albenex.pss.manager.model;

/**
 * The video codec of a device's live RTSP stream (the codecs the RTSP output offers, see
 * Settings.RtspVideoCodec).
 */
public enum VideoCodec {
	MPEG4,
	H264;

	/**
	 * The codec of the given name (any case), or null when it is none of these.
	 */
	public static VideoCodec fromName(String name) {
		if (name == null) {
			return null;
		}
		for (VideoCodec codec : values()) {
			if (codec.name().equalsIgnoreCase(name.trim())) {
				return codec;
			}
		}
		return null;
	}
}
