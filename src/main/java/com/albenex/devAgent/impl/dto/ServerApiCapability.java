package com.albenex.devAgent.impl.dto;

/**
 * A feature the server's external agent API offers, as it reports it at registration.
 */
public enum ServerApiCapability {
	multi_file_asset
}
