/*
 * Holds a one-shot factory reset request and turns it into one reset command on the next pass, if
 * the agent allows the factory_reset capability. The flag is cleared before the capability check,
 * so a refused request is dropped, not retried, and a disconnect also drops a pending one.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.util.Log;

/**
 * Factory resets a device on request: the request is kept until the state machine runs, then the
 * reset command is sent once.
 */
public class ExternalAgentFactoryResetStateMachine {
	private static final Log LOG = Log.makeLog();

	private final ExternalAgentDeviceStateMachine stateMachine;
	private final ExternalAgentDeviceController controller;
	private boolean resetRequested;
	private boolean deleteEsim;

	ExternalAgentFactoryResetStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller) {
		this.stateMachine = stateMachine;
		this.controller = controller;
	}

	boolean isFactoryResettable() {
		return controller.isCapabilityAllowed(ExternalAgentCapability.factory_reset);
	}

	/**
	 * A repeat request before the pass only overwrites deleteEsim, and one command goes out with
	 * the latest value.
	 */
	void factoryResetRequested(boolean eSimDeletionRequired) {
		resetRequested = true;
		deleteEsim = eSimDeletionRequired;
		stateMachine.kick("factory reset requested");
	}

	/** Sends a requested reset; returns true when one was sent. */
	boolean factoryResetIfRequired() {
		if (!resetRequested)
			return false;
		resetRequested = false;
		if (!isFactoryResettable()) {
			LOG.warn("DEV %s cannot be factory reset", controller.getDid());
			// Returning false lets the pass go on to the next sub-machine.
			return false;
		}
		LOG.info("DEV %s factory reset%s", controller.getDid(), deleteEsim ? " deleting eSIM" : "");
		// Sent with expectAbandoned true, so an abandoned command goes to handleAbandoned; only a
		// response with success false is logged.
		stateMachine.sendCommand(ExternalAgentCommandAdto.FactoryReset(controller.getDid(), deleteEsim), true, response -> {
			if (response != null && !response.success)
				LOG.warn("DEV %s factory reset failed: %s", controller.getDid(), response.error);
		});
		return true;
	}

	void disconnected() {
		resetRequested = false;
	}
}
