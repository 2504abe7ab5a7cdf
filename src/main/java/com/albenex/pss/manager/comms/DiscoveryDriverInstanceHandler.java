/*
 * Accepts a POST carrying a driver's instance data as JSON and passes the whole object to
 * Discovery. It answers 204 on success and 500 if Discovery throws. When the body is null or names
 * no driver it answers 400, unless the parser set an error status first.
 */
package com.albenex.pss.manager.comms;

import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.util.Log;

import java.io.IOException;

import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public class DiscoveryDriverInstanceHandler extends CommsResourceHandler implements PostHandler {

	private static final Log LOG = Log.makeLog();

	private Discovery discovery;

	public DiscoveryDriverInstanceHandler(String path, SecurityHandler securityHandler, Discovery discovery) {
		super(path, securityHandler);
		this.discovery = discovery;
	}

	@Override
	public void handlePost(final Request request, final Response response) throws IOException {
		final DiscoveryDriverAdto driver = JsonRequestParser.parse(request, response, DiscoveryDriverAdto.class);
		// driver.driver is the only field required here; no other field is checked before the
		// object goes to Discovery.
		if ((driver == null) || (driver.driver == null)) {
			if (!response.isCommitted() && response.getStatus() < 400) {
				response.setStatus(400);
			}
			return;
		}

		try {
			discovery.updateDriverInstanceData(driver);
		} catch (Throwable e) {
			LOG.error(e, "Error handling driver instance data request");
			response.setStatus(500);
			return;
		}

		response.setStatus(204);
	}
}
