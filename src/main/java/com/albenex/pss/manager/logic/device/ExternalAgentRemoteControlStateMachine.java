package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.util.Log;

/**
 * Starts or stops recording on a device from the server: the latest request is kept until the
 * state machine runs, then the recording control command is sent.
 */
public class ExternalAgentRemoteControlStateMachine {
	private static final Log LOG = Log.makeLog();

	private final ExternalAgentDeviceStateMachine stateMachine;
	private final ExternalAgentDeviceController controller;
	private final Logic logic;
	private Boolean requestedRecording;

	ExternalAgentRemoteControlStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, Logic logic) {
		this.stateMachine = stateMachine;
		this.controller = controller;
		this.logic = logic;
	}

	void requestToggleRecording(boolean start, AuditSession auditSession) {
		requestedRecording = start;
		stateMachine.kick(start ? "start recording requested" : "stop recording requested");
	}

	/** Sends a requested start or stop; returns true when one was sent. */
	boolean controlRecordingIfRequired() {
		Boolean start = requestedRecording;
		if (start == null)
			return false;
		requestedRecording = null;
		DeviceController dc = controller.getController();
		if (dc == null || !dc.getCapabilities().canRemoteControlRecording()) {
			LOG.warn("DEV %s recording cannot be controlled remotely", controller.getDid());
			return false;
		}
		LOG.info("DEV %s %s recording", controller.getDid(), start ? "start" : "stop");
		stateMachine.sendCommand(ExternalAgentCommandAdto.RecordingControl(controller.getDid(), start), false, response -> {
			if (response == null || !response.success)
				LOG.warn("DEV %s recording control failed", controller.getDid());
		});
		return true;
	}

	void disconnected() {
		requestedRecording = null;
	}
}
