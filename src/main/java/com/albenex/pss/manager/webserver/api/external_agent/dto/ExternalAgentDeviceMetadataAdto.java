package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * The assignment metadata an agent keeps for a device: the assigned operator and whether the
 * device may be reassigned automatically. An empty object clears the assignment.
 */
public class ExternalAgentDeviceMetadataAdto {
	@Schema(description = "The assigned operator")
	public DeviceOperatorMetadata operator;

	@Schema(description = "Whether the device may be reassigned automatically")
	public Boolean reassign;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ExternalAgentDeviceMetadataAdto that = (ExternalAgentDeviceMetadataAdto) o;
		return Objects.equals(operator, that.operator) && Objects.equals(reassign, that.reassign);
	}

	@Override
	public int hashCode() {
		return Objects.hash(operator, reassign);
	}

	@Override
	public String toString() {
		return "Metadata[operator=" + operator + ", reassign=" + reassign + "]";
	}
}
