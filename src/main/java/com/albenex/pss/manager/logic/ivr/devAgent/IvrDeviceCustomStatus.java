/*
 * Status fields sent to the agent. Boxed values stay null until first set, and gpioStatus is
 * replaced as a whole list.
 */
package com.albenex.pss.manager.logic.ivr.devAgent;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGpioStatus;

import java.util.List;

public class IvrDeviceCustomStatus {
	Boolean streaming;
	Boolean recording;
	GeoFix geoFix;
	List<ExternalAgentGpioStatus> gpioStatus;
}
