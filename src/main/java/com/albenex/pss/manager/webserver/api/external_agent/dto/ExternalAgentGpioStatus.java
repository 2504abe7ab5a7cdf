/*
 * Describes one device input either as an on/off flag or as a text value. Each constructor sets
 * the name and one of active or value and leaves the other null, so equality on all three fields
 * tells the two kinds apart.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * The state of one named input of a device: either on/off, or a text value.
 */
public class ExternalAgentGpioStatus {
	@Schema(description = "The input name")
	public String name;

	@Schema(description = "Whether the input is active, for on/off inputs")
	public Boolean active;

	@Schema(description = "The value, for text inputs")
	public String value;

	public ExternalAgentGpioStatus() {
	}

	/**
	 * The boolean is boxed into active, and value stays null.
	 */
	public ExternalAgentGpioStatus(String name, boolean active) {
		this.name = name;
		this.active = active;
	}

	public ExternalAgentGpioStatus(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		ExternalAgentGpioStatus that = (ExternalAgentGpioStatus) o;
		// Objects.equals lets the unused field be null on both sides. An on/off input never equals
		// a text input with the same name.
		return Objects.equals(name, that.name) && Objects.equals(active, that.active) && Objects.equals(value, that.value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, active, value);
	}
}
