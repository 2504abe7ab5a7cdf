/*
 * Accepts PUT reports from dock controllers and parses the body into a DiscoveredDockController.
 * Reports whose basestation UUID differs from the one given at construction are dropped. For
 * accepted reports it stamps the caller's remote address onto the object and passes it, with the
 * current time, to Discovery.updateAssociatedDockController. Both success and a UUID mismatch
 * answer 204, and a failure in the update answers 500.
 */
package com.albenex.pss.manager.comms;

import com.albenex.pss.manager.json.DiscoveredDockController;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;


import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * Processes discovery messages from ICB.
 * <p>
 * Only accepts requests from ICB that correspond to our basestation.
 */
public class DiscoveryIcbHandler extends CommsResourceHandler implements PutHandler {
	private static final Log LOG = Log.makeLog();
	private Discovery discovery;
	private String basestationUuid;
	
	public DiscoveryIcbHandler(String pathSpec, SecurityHandler securityHandler, Discovery discovery, String basestationUuid) {
		super(pathSpec, securityHandler);
		this.discovery = discovery;
		this.basestationUuid = basestationUuid;
	}
	
	@Override
	public void handlePut(Request request, Response response) throws IOException {
		DiscoveredDockController dockController = JsonRequestParser.parse(request, response, DiscoveredDockController.class); 
		// Unlike the device handler, no 400 is forced here; the response keeps whatever status
		// JsonRequestParser left.
		if (dockController == null) {
			LOG.warn("Failed to parse request (json parse to null)");
			return;
		}
		// A mismatch gets the same 204 as an accepted report, so the status alone does not tell
		// the sender its message was ignored.
		if (!StringUtil.areEqual(dockController.getBasestationUuid(), basestationUuid)) {
			LOG.warn("Received message from dock controller with non-matching basestation uuid");
			response.setStatus(HttpStatus.NO_CONTENT_204);
			return;
		}

		// The address field is not part of the parsed payload, so it must be filled from the
		// connection before the object is handed to discovery.
		dockController.setAddress(Request.getRemoteAddr(request));

		try {
			discovery.updateAssociatedDockController(dockController, System.currentTimeMillis(), "icb-PUT");
		}
		catch (Throwable e) {
			LOG.error(e, "Error updating ICB device entry");
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
			return;
		}

		// Success carries no body, only 204.
		response.setStatus(HttpStatus.NO_CONTENT_204);
	}
	
}
