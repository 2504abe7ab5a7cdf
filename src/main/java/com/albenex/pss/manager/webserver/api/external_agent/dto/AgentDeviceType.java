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
	vt100
}
