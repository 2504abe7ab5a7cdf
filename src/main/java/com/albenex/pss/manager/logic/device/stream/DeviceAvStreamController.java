package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.PssServerListenerSet;

import java.util.Optional;

/**
 * The live stream controls of one device: which of its cameras and microphones the live view
 * should use. Each change is announced to the DevicesStreamingControlsListeners (live view
 * subscriptions, the TV wall logic), which read the new selection back from here.
 * <p>
 * The selection reaches the device when its stream is next initiated: LiveStreamManager replaces
 * the device's stream with one asking for the selected camera and microphone.
 */
public class DeviceAvStreamController {
	private final DeviceController controller;
	private final PssServerListenerSet listeners;
	private final Runnable selectionChanged;
	private String selectedCameraName;
	private String selectedMicName;

	/** @param selectionChanged run (before the listeners are told) when the selection changes; may be null */
	public DeviceAvStreamController(DeviceController controller, PssServerListenerSet listeners, Runnable selectionChanged) {
		this.controller = controller;
		this.listeners = listeners;
		this.selectionChanged = selectionChanged;
	}

	public DeviceController getController() {
		return controller;
	}

	public synchronized Optional<String> getSelectedCameraName() {
		return Optional.ofNullable(selectedCameraName);
	}

	public synchronized Optional<String> getSelectedMicName() {
		return Optional.ofNullable(selectedMicName);
	}

	public void setSelectedCameraName(String name) {
		synchronized (this) {
			if (name == null ? selectedCameraName == null : name.equals(selectedCameraName)) {
				return;
			}
			selectedCameraName = name;
		}
		fireChanged();
	}

	public void setSelectedMicName(String name) {
		synchronized (this) {
			if (name == null ? selectedMicName == null : name.equals(selectedMicName)) {
				return;
			}
			selectedMicName = name;
		}
		fireChanged();
	}

	private void fireChanged() {
		if (selectionChanged != null) {
			selectionChanged.run();
		}
		if (listeners != null) {
			listeners.fireDeviceAvStreamingControlsChanged(this);
		}
	}

	@Override
	public String toString() {
		return "stream controls of " + (controller == null ? "?" : controller.getDid());
	}
}
