package com.albenex.pss.manager.logic.device;

/**
 * Shows a device's GPS module identification beside its hardware ids.
 * The firmware report's GPS text is shown as reported, trimmed, and left out when blank.
 */
public final class GpsFirmwareUtil {
	private GpsFirmwareUtil() {
	}

	/** The GPS id to show, or null when there is none. */
	public static String getDisplayableGpsId(String gps) {
		if (gps == null) {
			return null;
		}
		String id = gps.strip();
		return id.isEmpty() ? null : id;
	}
}
