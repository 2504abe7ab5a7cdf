package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Logic;

/**
 * Keeps a device's footage signing certificate (and client key) generated and signed, as the keys
 * machine does. The keys machine merges the configuration the device returns itself, so the
 * response handler the factory supplies is not needed here.
 */
public class ExternalAgentFootageSigningCertStateMachine extends ExternalAgentKeysStateMachine {
	public ExternalAgentFootageSigningCertStateMachine(Logic logic, ExternalAgentDeviceStateMachine stateMachine,
			ExternalAgentDeviceController controller, ConfigChangeExternalAgentCommandResponseHandler responseHandler) {
		super(logic, stateMachine, controller);
	}
}
