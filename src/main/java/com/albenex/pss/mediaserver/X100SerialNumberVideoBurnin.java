package com.albenex.pss.mediaserver;

/**
 * The switch for burning the serial number of X100 recordings into the video that is served: off
 * until a production server's web server turns it on at its start.
 */
public final class X100SerialNumberVideoBurnin {

	private static volatile boolean enabled;

	private X100SerialNumberVideoBurnin() {
	}

	public static void enableX100SerialNumberVideoBurnin() {
		enabled = true;
	}
}
