package com.albenex.pss.manager.logic.device;

/**
 * The maintenance settings of a device's state machine, read once when the machine is made:
 * whether maintenance runs while docked, whether scheduled maintenance runs, and how long after
 * one run another is held off.
 */
public class ExternalAgentDeviceMaintenanceStateMachine {
	private final ExternalAgentDeviceController controller;
	private final boolean dockedMaintenanceEnabled;
	private final boolean scheduledMaintenanceEnabled;
	private final int exclusionPeriodMs;

	ExternalAgentDeviceMaintenanceStateMachine(ExternalAgentDeviceController controller, boolean dockedMaintenanceEnabled,
			boolean scheduledMaintenanceEnabled, int exclusionPeriodMs) {
		this.controller = controller;
		this.dockedMaintenanceEnabled = dockedMaintenanceEnabled;
		this.scheduledMaintenanceEnabled = scheduledMaintenanceEnabled;
		this.exclusionPeriodMs = exclusionPeriodMs;
	}

	boolean isDockedMaintenanceEnabled() {
		return dockedMaintenanceEnabled;
	}

	boolean isScheduledMaintenanceEnabled() {
		return scheduledMaintenanceEnabled;
	}

	int getExclusionPeriodMs() {
		return exclusionPeriodMs;
	}
}
