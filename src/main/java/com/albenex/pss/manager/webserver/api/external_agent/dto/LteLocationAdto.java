/*
 * Wraps one optional signal strength and gives it value equality.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * An LTE device location: the strength of the cellular signal.
 */
public class LteLocationAdto {
	@Schema(description = "The cellular signal strength, 0 to 100")
	public Integer cellularStrengthPercentage;

	@Override
	public boolean equals(Object o) {
		// This uses instanceof, not getClass, so a subclass instance with the same strength
		// compares equal. Two instances whose strength is null are also equal.
		return o instanceof LteLocationAdto && Objects.equals(cellularStrengthPercentage, ((LteLocationAdto) o).cellularStrengthPercentage);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(cellularStrengthPercentage);
	}
}
