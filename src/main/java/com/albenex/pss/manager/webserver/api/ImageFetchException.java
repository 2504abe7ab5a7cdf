package com.albenex.pss.manager.webserver.api;

import jakarta.ws.rs.core.Response;

/**
 * The device image asked for is held only by the central manager and is being fetched from it
 * (DeviceImageAccessLogic.RemoteImageException): the request cannot be served now and may be
 * repeated once the image has arrived.
 */
public class ImageFetchException extends PssWebApplicationException {

	private static final long serialVersionUID = 1L;

	public ImageFetchException() {
		super(Response.Status.SERVICE_UNAVAILABLE, "errorUpgradeImageBeingFetched");
	}
}
