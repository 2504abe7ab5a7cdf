/*
 * Keeps one feed subscriber informed about a single device's connected cameras and microphones and
 * which of them is selected for live view. Two listener callbacks decide when to notify. The first
 * covers stream control changes on this subscription's own stream controller. The second covers
 * device updates that change the set of connected cameras or microphones, compared against stored
 * snapshots. createEvent checks live-view permission for the stored visit every time, so a caller
 * without it receives an emptied selection event.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.DeviceAvStreamController;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCameraAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMicrophoneAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

//Feed subscription for a device's live view camera/microphone selection, triggering an event when it changes
class LiveViewStreamSubscription extends FeedLogicSubscription
		implements PssServerListener.DevicesStreamingControlsListener, PssServerListener.DeviceListener {

	private final DeviceController deviceController;
	private final DeviceAvStreamController streamController;
	private final PssVisit visit;

	/**
	 * Sets rather than lists, so reordered or repeated entries compare equal and do not count as a
	 * change.
	 */
	private HashSet<ExternalAgentDeviceCameraAdto> deviceCams;
	private HashSet<ExternalAgentDeviceMicrophoneAdto> deviceMics;

	public LiveViewStreamSubscription(FeedLogicSubscription.CreateToken t, FeedController feed, DeviceController deviceController,
			DeviceAvStreamController streamController, PssVisit visit) {
		super(t, feed);
		this.deviceController = deviceController;
		this.streamController = streamController;
		this.visit = visit;
		// Initial snapshots; later device updates are compared against these and not against the
		// last event sent.
		this.deviceCams = new HashSet<>(deviceController.getConnectedCameras());
		this.deviceMics = new HashSet<>(deviceController.getConnectedMics());
	}

	@Override
	public FeedEventAdto createEvent() {
		// Permission is checked for each event, not once at subscription time.
		return hasRequiredPermission() ? adto() : emptyAdto();
	}

	private boolean hasRequiredPermission() {
		return new DeviceAllowedActions(deviceController, visit).allowViewLive();
	}

	private FeedEventAdto adto() {
		return new FeedEventAdto.DeviceAvStreamSelection(
												deviceController.getDid(), 
												deviceController.getConnectedCameras(), 
												streamController.getSelectedCameraName().orElse(null), 
												deviceController.getConnectedMics(), 
												streamController.getSelectedMicName().orElse(null));
	}
	private FeedEventAdto emptyAdto() {
		// The device id is still sent, with empty lists and null selections, so the subscriber
		// gets an event that hides the streams.
		return new FeedEventAdto.DeviceAvStreamSelection(
			deviceController.getDid(), Collections.emptyList(), null, Collections.emptyList(), null);
	}

	// ***** Listeners *****

	@Override
	public void deviceStreamControlsUpdated(DeviceAvStreamController controller) {
		// Identity comparison: only notifications for this exact controller instance trigger an
		// event.
		if (controller == streamController) {
			triggerEvent();
		}
	}

	@Override
	public void deviceUpdated(DeviceController controller) {
		// Same identity rule; updates for other devices are ignored.
		if (controller == deviceController) {
			List<ExternalAgentDeviceCameraAdto> newCams = controller.getConnectedCameras();
			List<ExternalAgentDeviceMicrophoneAdto> newMics = controller.getConnectedMics();
			// Device updates that leave both sets equal send nothing. The snapshots are replaced
			// only when an event is triggered.
			if (isDifferent(newCams, newMics)) {
				this.deviceCams = new HashSet<>(newCams);
				this.deviceMics = new HashSet<>(newMics);
				triggerEvent();
			}
		}
	}

	private boolean isDifferent(List<ExternalAgentDeviceCameraAdto> newCams,
			List<ExternalAgentDeviceMicrophoneAdto> newMics) {
		// Example: stored cameras {A,B} and a new list [B,A] give equal sets, so there is no
		// change; a new list [A] differs and triggers an event. A difference in either cameras or
		// microphones is enough.
		return !new HashSet<>(newCams).equals(deviceCams) || !new HashSet<>(newMics).equals(deviceMics);
	}
}
