package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * The kind of device an external agent reports; the names are the wire values. The last group
 * are other makers' or auxiliary devices, which are audited as "other".
 */
public enum AgentDeviceType {
	unknown,
	pss,
	pss3,
	pss4,
	v700,
	m500,
	m500e,
	svx,
	directory,
	pinnacle,
	reveal,
	taser,
	eh05,
	vt100;

	/**
	 * True for a file on the device that is worth nothing to the server, so it is deleted from
	 * the device without being downloaded: on the other makers' and auxiliary devices (whose
	 * storage other operating systems write to), the folder metadata files those systems leave:
	 * ".DS_Store", "._" resource forks, "Thumbs.db" and "desktop.ini". Files of this maker's
	 * devices are all wanted.
	 */
	public boolean shouldDeleteWithoutDownload(String deviceFileName) {
		if (deviceFileName == null || !isOtherMaker()) {
			return false;
		}
		String name = deviceFileName.replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.equals(".DS_Store")
				|| name.startsWith("._")
				|| name.equalsIgnoreCase("Thumbs.db")
				|| name.equalsIgnoreCase("desktop.ini");
	}

	private boolean isOtherMaker() {
		return switch (this) {
		case directory, pinnacle, reveal, taser, eh05, vt100 -> true;
		default -> false;
		};
	}
}
