/*
 * Accepts a PUT whose JSON body is an array of discovered devices and hands it to Discovery,
 * together with the optional driver query parameter, a timestamp and the sender's address. It
 * answers 204 on success, 400 or the parser's own status for a bad body, and 500 if Discovery
 * throws.
 */
package com.albenex.pss.manager.comms;

import com.albenex.pss.manager.json.DiscoveredDevice;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Fields;

public class DiscoveryDeviceListHandler extends CommsResourceHandler implements PutHandler {

	private static final Log LOG = Log.makeLog();

	private Discovery discovery;

	public DiscoveryDeviceListHandler(String path, SecurityHandler securityHandler, Discovery discovery) {
		super(path, securityHandler);
		this.discovery = discovery;
	}

	@Override
	public void handlePut(Request request, Response response) throws IOException {

		// driver stays null when the query parameter is absent, and Discovery then receives null
		// as the driver name.
		Fields.Field driver = null;
		Fields queryParameters = Request.extractQueryParameters(request);
		if (queryParameters != null) {
			driver = queryParameters.get("driver");
		}

		DiscoveredDevice[] devices = JsonRequestParser.parse(request, response, DiscoveredDevice[].class);
		if (devices == null) {
			// Only a 200 is replaced, so the parser's 415, 411, 413 or 500 survive; a body that
			// parses to null also ends here as 400.
			if (response.getStatus() == 200) {
				response.setStatus(400);
			}
			return;
		}

		// The sender's Date header stamps the list. When it is missing or unparsable, -1 is
		// taken and server time is used.
		long date;
		try {
			date = request.getHeaders().getDateField(HttpHeader.DATE.asString());
		} catch (IllegalArgumentException e) {
			date = -1;
		}
		if (date == -1) {
			LOG.trace("Request had no Date header: using current time");
			date = System.currentTimeMillis();
		}

		String sourceAddr = Request.getRemoteAddr(request);
		try {
			discovery.updateDriverDeviceList(driver != null ? driver.getValue() : null, devices, date,
					InetAddress.getByName(sourceAddr), "driver-PUT");
		} catch (Throwable e) {
			LOG.error(e, "Error updating discovered device list");
			response.setStatus(500);
			return;
		}

		response.setStatus(204);
	}
}
