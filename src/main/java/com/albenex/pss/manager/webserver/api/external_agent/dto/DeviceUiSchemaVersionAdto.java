package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A user interface schema version a device firmware supports, with its capabilities.
 */
public class DeviceUiSchemaVersionAdto {
	@Schema(description = "The schema version name")
	public String versionName;

	@Schema(description = "The capabilities of the schema version")
	public String capabilities;
}
