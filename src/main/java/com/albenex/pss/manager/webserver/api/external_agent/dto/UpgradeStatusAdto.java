package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * The firmware upgrade status a dock controller reports: a string of one-letter state flags and
 * the current step, as a message key and as text.
 */
public class UpgradeStatusAdto {
	@Schema(description = "One-letter upgrade state flags, such as i (idle), d (downloading) and r (restarting)")
	public String flags;

	@Schema(description = "The message key of the current upgrade step")
	public String stepKey;

	@Schema(description = "The text of the current upgrade step")
	public String stepText;

	public boolean isFlagSet(char flag) {
		return flags != null && flags.indexOf(flag) >= 0;
	}
}
