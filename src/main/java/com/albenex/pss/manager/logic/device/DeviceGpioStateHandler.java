package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.tvm.DeviceGpioInterpretationRules;
import com.albenex.pss.manager.logic.tvm.TvmEventLog;
import com.albenex.pss.manager.logic.tvm.TvmEventSeverity;
import com.albenex.pss.manager.webserver.api.dto.DeviceGpioAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGpioStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Applies the TVM GPIO rules to a device's GPIO inputs and recording state (the input named
 * "recording"): the inputs a rule describes are shown on the device (DeviceController.setGpioStates),
 * and an input turning on or off logs the rule's on or off message as a TVM event. When the device
 * goes away (dispose) inputs whose rule has a disconnected message log it, and the list is cleared.
 */
public class DeviceGpioStateHandler {
	static final String RECORDING_INPUT = "recording";
	private static final String EVENT_TYPE = "gpio";

	private final DeviceController dc;
	private final DeviceGpioInterpretationRules rules;
	/** Last state of each input that has a rule: on (true), off (false). */
	private final Map<String, Boolean> lastActive = new HashMap<>();

	public DeviceGpioStateHandler(DeviceController dc, DeviceGpioInterpretationRules rules) {
		this.dc = dc;
		this.rules = rules;
	}

	public synchronized void gpiosUpdated(boolean recording, List<ExternalAgentGpioStatus> gpios) {
		List<ExternalAgentGpioStatus> inputs = new ArrayList<>();
		inputs.add(new ExternalAgentGpioStatus(RECORDING_INPUT, recording));
		if (gpios != null) {
			inputs.addAll(gpios);
		}
		List<DeviceGpioAdto> shown = new ArrayList<>();
		for (ExternalAgentGpioStatus input : inputs) {
			DeviceGpioInterpretationRules.Rule rule = rules == null ? null : rules.findRule(input.name);
			if (rule == null) {
				continue;
			}
			boolean active = Boolean.TRUE.equals(input.active);
			String description = rule.getDescription(input.name);
			if (description != null) {
				String state = input.value != null ? input.value : active ? rule.onState : rule.offState;
				shown.add(new DeviceGpioAdto(description, state, active ? rule.onSeverity : null));
			}
			Boolean before = lastActive.put(input.name, active);
			if (before != null && before != active) {
				logEvent(active ? rule.onMessage : rule.offMessage, rule.eventSeverity);
			}
		}
		dc.setGpioStates(shown);
	}

	public synchronized void dispose() {
		for (String name : lastActive.keySet()) {
			DeviceGpioInterpretationRules.Rule rule = rules == null ? null : rules.findRule(name);
			if (rule != null) {
				logEvent(rule.disconnectedMessage, rule.eventSeverity);
			}
		}
		lastActive.clear();
		dc.setGpioStates(new ArrayList<>());
	}

	private void logEvent(String message, TvmEventSeverity severity) {
		if (message == null) {
			return;
		}
		TvmEventLog log = dc.getLogic().tvmLogic().getEventLog();
		log.log(EVENT_TYPE, dc.getDid(), dc.getShortId(), message, severity);
	}
}
