/*
 * Carries the IVR-specific status fields that IvrDeviceCustomStatusHandler fills in on top of the
 * base external-agent device DTO. Each field is set only when the matching status value changed in
 * that update.
 */
package com.albenex.pss.manager.logic.ivr.devAgent;

import com.albenex.devAgent.impl.dto.ExternalAgentDeviceDto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceRecordingState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceStreamState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceWsStreamChannelAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGeoFixAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGpioStatus;

import java.util.List;

public class IvrExternalAgentDeviceDto extends ExternalAgentDeviceDto {
	public DeviceRecordingState recording;
	public DeviceStreamState wsStream;
	/**
	 * Set only together with wsStream becoming available.
	 */
	public List<DeviceWsStreamChannelAdto> wsStreamChannels;
	public ExternalAgentGeoFixAdto geoLocation;
	public List<ExternalAgentGpioStatus> gpioStatus;
}
