package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.json.WifiSecurity;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * How a dock controller authenticates to its network: the security type, the key and, for
 * enterprise security, the identity.
 */
public class NetworkAuthAdto {
	@Schema(description = "The network security type")
	public WifiSecurity security;

	@Schema(description = "The key or password")
	public String keyText;

	@Schema(description = "The identity, for enterprise security")
	public String identity;
}
