package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

/**
 * What a device is asked to generate: the key algorithm, and the X.500 name and extensions its
 * certificate signing request must carry. The server checks the returned request against it.
 */
public class GenerateKeySpecAdto {
	/** The key algorithms a device can be asked to generate. */
	public enum KeyAlgorithm {
		EC_prime256v1
	}

	@Schema(description = "The key algorithm")
	public KeyAlgorithm algorithm;

	@Schema(description = "The X.500 name attributes of the certificate subject, by attribute name")
	public Map<String, String> x500NameMap;

	@Schema(description = "The certificate extensions, by extension name")
	public Map<String, String> extensionsMap;
}
