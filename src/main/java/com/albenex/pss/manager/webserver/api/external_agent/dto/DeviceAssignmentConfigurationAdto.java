package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The assignment part of a device configuration: the operator the device is assigned to and
 * whether it may be reassigned automatically. No operator means unassigned.
 */
public class DeviceAssignmentConfigurationAdto {
	/** The assigned operator: user name and display name. */
	public static class OperatorAdto {
		@Schema(description = "The operator's user name")
		public String name;

		@Schema(description = "The operator's display name")
		public String displayName;
	}

	@Schema(description = "The assigned operator; null when unassigned")
	public OperatorAdto operator;

	@Schema(description = "Whether the device may be reassigned automatically")
	public Boolean autoReassignEnabled;

	public static DeviceAssignmentConfigurationAdto Unassigned() {
		return new DeviceAssignmentConfigurationAdto();
	}
}
