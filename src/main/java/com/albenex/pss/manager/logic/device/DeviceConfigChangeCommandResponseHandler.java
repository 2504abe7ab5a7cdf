package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;

/**
 * Merges the configuration a device returns after a configuration changing command into its
 * controller's view of the device configuration.
 */
public class DeviceConfigChangeCommandResponseHandler implements ConfigChangeExternalAgentCommandResponseHandler {
	private final ExternalAgentDeviceController controller;

	public DeviceConfigChangeCommandResponseHandler(ExternalAgentDeviceController controller) {
		this.controller = controller;
	}

	@Override
	public void handleResponse(ExternalAgentCommandResponseAdto response) {
		if (response != null && response.deviceConfiguration != null) {
			controller.mergeConfigurationChanges(response.deviceConfiguration, true);
		}
	}
}
