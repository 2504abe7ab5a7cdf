/*
 * Keeps one device's FIPS mode matched to the server's FIPS setting. A FIPS configuration change
 * only kicks the device state machine. The mode is compared and a change sent when
 * `updateFipsModeIfRequired` runs. At most one SetFipsMode command is outstanding at a time, and
 * the response handler clears the in-flight flag.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.FipsStatusAdto;
import com.albenex.pss.util.Log;

/**
 * Keeps a FIPS capable device's FIPS mode the same as the server's (FIPS enabled and licensed).
 */
public class ExternalAgentFipsStateMachine {
	private static final Log LOG = Log.makeLog();

	private final ExternalAgentDeviceStateMachine stateMachine;
	private final ExternalAgentDeviceController controller;
	private final Logic logic;
	/**
	 * Set just before sending and cleared in the response handler whatever the outcome. While it
	 * is set, no further mode change is sent.
	 */
	private boolean commandInFlight;

	ExternalAgentFipsStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, Logic logic) {
		this.stateMachine = stateMachine;
		this.controller = controller;
		this.logic = logic;
	}

	void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
		if (changed.fipsStatusChanged) {
			stateMachine.kick("FIPS configuration changed");
		}
	}

	/** Sends a FIPS mode change when the device's mode differs; returns true when one was sent. */
	boolean updateFipsModeIfRequired() {
		// The check does nothing while a command is outstanding, while the device is undocked, or
		// while the fips capability is not allowed.
		if (commandInFlight || !controller.isDocked() || !controller.isCapabilityAllowed(ExternalAgentCapability.fips))
			return false;
		FipsStatusAdto status = controller.getFipsStatus();
		// No status yet, or a device that cannot do FIPS, leaves the mode alone.
		if (status == null || !status.isFipsCapable())
			return false;
		boolean wanted = logic.getSettings().isFipsEnabledAndLicenced();
		// Example: the server is enabled and licensed (wanted is true) but the device reports
		// enabled false, so SetFipsMode(did, true) is sent and true is returned.
		if (status.enabled == wanted)
			return false;
		LOG.info("DEV %s setting FIPS mode %s", controller.getDid(), wanted);
		// Set before sendCommand, so a handler that runs straight away still leaves the flag
		// cleared.
		commandInFlight = true;
		stateMachine.sendCommand(ExternalAgentCommandAdto.SetFipsMode(controller.getDid(), wanted), false, response -> {
			commandInFlight = false;
			// A null response means the command was not answered. The device's status is read
			// again on the next run, so a failed change is retried then.
			if (response == null || !response.success)
				LOG.warn("DEV %s FIPS mode change failed", controller.getDid());
		});
		return true;
	}
}
