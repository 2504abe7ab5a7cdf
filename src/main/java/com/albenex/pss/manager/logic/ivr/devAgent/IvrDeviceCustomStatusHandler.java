/*
 * Represents the IVR-specific part of a device's external-agent status. It creates empty status
 * and DTO objects, tells whether a newly reported status differs from the stored one, and copies
 * only the changed values into both the stored status and the DTO. A value counts as reported only
 * when it is non-null and differs from the stored value, so a null in the new status leaves the
 * old value in place. The stream channel list is built once, at construction, and is attached
 * whenever streaming becomes available.
 */
package com.albenex.pss.manager.logic.ivr.devAgent;

import com.albenex.devAgent.DevAgentCustomStatusHandler;
import com.albenex.devAgent.impl.dto.ExternalAgentDeviceDto;
import com.albenex.pss.ivr.input.LocalVideoChannel;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceRecordingState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceStreamState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceWsStreamChannelAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGeoFixAdto;

import java.util.List;
import java.util.stream.Collectors;

public class IvrDeviceCustomStatusHandler implements DevAgentCustomStatusHandler {
	/**
	 * Built once from the constructor argument; the same list instance is handed to every DTO that
	 * reports streaming as available.
	 */
	private List<DeviceWsStreamChannelAdto> channels;

	public IvrDeviceCustomStatusHandler(List<LocalVideoChannel> channels) {
		// Keeps only channels that have a live-view video. For example, three channels where one
		// has none give a two-entry list.
		this.channels = channels.stream().filter(c -> c.getLiveViewVideo() != null).map(c -> new DeviceWsStreamChannelAdto(c.getName())).collect(Collectors.toList());
	}
	
	@Override
	public ExternalAgentDeviceDto createDto() {
		return new IvrExternalAgentDeviceDto();
	}
	
	@Override
	public Object createCustomStatus() {
		return new IvrDeviceCustomStatus();
	}

	@Override
	public boolean haveFieldsChanged(Object existingCustomStatus, Object newCustomStatus) {
		// Both arguments must be IvrDeviceCustomStatus instances, such as those from
		// createCustomStatus; anything else throws ClassCastException.
		IvrDeviceCustomStatus e = (IvrDeviceCustomStatus)existingCustomStatus;
		IvrDeviceCustomStatus n = (IvrDeviceCustomStatus)newCustomStatus;
		// Uses the same non-null-and-different test as copyStatusToDto, so a true result here
		// means at least one field will be copied there.
		return (n.recording != null && !n.recording.equals(e.recording)) ||
			   (n.streaming != null && !n.streaming.equals(e.streaming)) ||
			   (n.geoFix != null && !n.geoFix.equals(e.geoFix)) ||
			   (n.gpioStatus != null && !n.gpioStatus.equals(e.gpioStatus));
	}

	@Override
	public void copyStatusToDto(ExternalAgentDeviceDto targetDto, Object existingCustomStatus, Object newCustomStatus) {
		IvrExternalAgentDeviceDto dto = (IvrExternalAgentDeviceDto)targetDto;
		IvrDeviceCustomStatus e = (IvrDeviceCustomStatus)existingCustomStatus;
		IvrDeviceCustomStatus n = (IvrDeviceCustomStatus)newCustomStatus;
		// The stored status is updated even when dto is null, so the next comparison is made
		// against the new value.
		if (n.recording != null && !n.recording.equals(e.recording)) {
			e.recording = n.recording;
			if (dto != null)
				dto.recording = n.recording ? DeviceRecordingState.recording : DeviceRecordingState.stopped;
		}
		if (n.streaming != null && !n.streaming.equals(e.streaming)) {
			e.streaming = n.streaming;
			if (dto != null)
				if (n.streaming) {
					dto.wsStream = DeviceStreamState.available;
					dto.wsStreamChannels = channels;
				} else
					dto.wsStream = DeviceStreamState.unavailable;
		}
		if (n.geoFix != null && !n.geoFix.equals(e.geoFix)) {
			e.geoFix = n.geoFix;
			if (dto != null)
				dto.geoLocation = new ExternalAgentGeoFixAdto(n.geoFix);
		}
		if (n.gpioStatus != null && !n.gpioStatus.equals(e.gpioStatus)) {
			e.gpioStatus = n.gpioStatus;
			if (dto != null)
				dto.gpioStatus = n.gpioStatus;
		}
	}

}
