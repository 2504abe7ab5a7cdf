package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * The user interface capabilities a device reports: the configuration scheme its UI uses and, for
 * the standard scheme, what that UI can show. Used as a cache key, so it has value equality.
 */
public class PssUiCapabilities {
	/** The UI configuration schemes. */
	public enum UiCfgScheme {
		std
	}

	/** What a UI using the standard scheme can show. */
	public static class StdSchemeCaps {
		@Schema(description = "Whether the device can show the operator id")
		public boolean supportsDisplayOperatorId;

		@Schema(description = "The LCD area the operator id is shown in")
		public PssLcdCapabilities lcdOperatorId;

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			StdSchemeCaps that = (StdSchemeCaps) o;
			return supportsDisplayOperatorId == that.supportsDisplayOperatorId && Objects.equals(lcdOperatorId, that.lcdOperatorId);
		}

		@Override
		public int hashCode() {
			return Objects.hash(supportsDisplayOperatorId, lcdOperatorId);
		}
	}

	@Schema(description = "The configuration scheme of the main UI")
	public UiCfgScheme mainCfgScheme;

	@Schema(description = "The capabilities of a standard scheme UI")
	public StdSchemeCaps stdSchemeCaps;

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		PssUiCapabilities that = (PssUiCapabilities) o;
		return mainCfgScheme == that.mainCfgScheme && Objects.equals(stdSchemeCaps, that.stdSchemeCaps);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mainCfgScheme, stdSchemeCaps);
	}
}
