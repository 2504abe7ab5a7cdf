package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.util.Log;

/**
 * Restarts a device on request: the request is kept until the state machine runs, then the
 * restart command is sent once; the agent is expected to drop the command as the device restarts.
 */
public class ExternalAgentRestartStateMachine {
	private static final Log LOG = Log.makeLog();

	private final ExternalAgentDeviceStateMachine stateMachine;
	private final ExternalAgentDeviceController controller;
	private boolean restartRequested;

	ExternalAgentRestartStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller) {
		this.stateMachine = stateMachine;
		this.controller = controller;
	}

	boolean isRestartable() {
		return controller.isCapabilityAllowed(ExternalAgentCapability.restart);
	}

	void restartRequested() {
		restartRequested = true;
		stateMachine.kick("restart requested");
	}

	/** Sends a requested restart; returns true when one was sent. */
	boolean restartIfRequired() {
		if (!restartRequested)
			return false;
		restartRequested = false;
		if (!isRestartable()) {
			LOG.warn("DEV %s cannot be restarted", controller.getDid());
			return false;
		}
		LOG.info("DEV %s restart", controller.getDid());
		stateMachine.sendCommand(ExternalAgentCommandAdto.Restart(controller.getDid()), true, response -> {
			if (response != null && !response.success)
				LOG.warn("DEV %s restart failed: %s", controller.getDid(), response.error);
		});
		return true;
	}

	void disconnected() {
		restartRequested = false;
	}
}
