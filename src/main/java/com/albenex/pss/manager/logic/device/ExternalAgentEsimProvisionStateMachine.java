/*
 * Sets a temporary status once eSIM provisioning stops: success only when the controller reports
 * eSIM info in the provisioned state, failure otherwise.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.EsimInfoAdto;

/**
 * Follows eSIM provisioning of a device: when provisioning stops, the device shows whether its
 * eSIM ended up provisioned.
 */
public class ExternalAgentEsimProvisionStateMachine {
	private final ExternalAgentDeviceStateMachine stateMachine;
	private final ExternalAgentDeviceController controller;
	private final Logic logic;

	ExternalAgentEsimProvisionStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, Logic logic) {
		this.stateMachine = stateMachine;
		this.controller = controller;
		this.logic = logic;
	}

	void updateStatusOnProvisioningStopped() {
		EsimInfoAdto info = controller.getEsimInfo();
		boolean provisioned = info != null && info.state == EsimInfoAdto.EsimState.provisioned;
		// A missing eSIM info object counts as failure. The status stays until it is cleared or
		// the device disconnects.
		stateMachine.setTempStatus(provisioned ? DeviceStatus.Session.EsimProvisioningSuccess : DeviceStatus.Session.EsimProvisioningFailure);
	}
}
