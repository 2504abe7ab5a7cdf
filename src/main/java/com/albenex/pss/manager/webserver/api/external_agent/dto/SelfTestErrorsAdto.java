package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

/**
 * The errors a device's self test found; an empty list means the test found none.
 */
public class SelfTestErrorsAdto {
	@Schema(description = "The errors found")
	public List<DeviceSelfDiagnosedErrorAdto> errors;

	@Override
	public boolean equals(Object o) {
		return o instanceof SelfTestErrorsAdto && Objects.equals(errors, ((SelfTestErrorsAdto) o).errors);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(errors);
	}
}
