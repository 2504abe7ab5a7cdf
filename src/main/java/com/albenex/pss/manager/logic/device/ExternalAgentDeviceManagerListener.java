package com.albenex.pss.manager.logic.device;

/**
 * Told when the external agent device manager starts or stops tracking a device controller.
 */
public interface ExternalAgentDeviceManagerListener {
	void deviceControllerAdded(ExternalAgentDeviceController controller);

	void deviceControllerRemoved(ExternalAgentDeviceController controller);
}
