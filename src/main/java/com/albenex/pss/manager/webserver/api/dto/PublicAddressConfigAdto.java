/*
 * Copies a PublicAddressConfig's id, URL and address functions into an API object so that the
 * config's own function list is never exposed.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

public class PublicAddressConfigAdto {
	@Schema(description = "Public address ID.")
	public String id;
	@Schema(description = "List of this public address' functions.")
	public List<WebServerConfig.AddressFunction> functions;
	@Schema(description = "Public address URL.")
	public String url;


	@SuppressWarnings("unused")
	protected PublicAddressConfigAdto() {
	}

	public PublicAddressConfigAdto(PublicAddressConfig publicAddressConfig) {
		this.id = publicAddressConfig.id;
		// The source functions list must not be null, since the ArrayList copy constructor would
		// throw; the copied list is independent of the config's list.
		this.functions = new ArrayList<>(publicAddressConfig.functions); // don't return a reference to our actual list
		this.url = publicAddressConfig.url;
	}
}
