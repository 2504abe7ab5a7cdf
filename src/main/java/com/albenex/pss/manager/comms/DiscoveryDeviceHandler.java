/*
 * Handles a device's POST of a discovery message. The arrival time is recorded, the JSON body is
 * parsed into a DiscoveryMessage, and the caller's remote address is resolved. These go to the
 * shared Discovery service, and the DirectedDiscoveryResponse it returns is written back as JSON.
 * An unparsable body or a null reply gives 400, and anything thrown by the discovery call gives
 * 500.
 */
package com.albenex.pss.manager.comms;

import com.albenex.pss.manager.json.DirectedDiscoveryResponse;
import com.albenex.pss.manager.json.DiscoveryMessage;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.InetAddress;


import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

/**
 * Processes discovery messages from device
 */
public class DiscoveryDeviceHandler extends CommsResourceHandler implements PostHandler{
	private static final Log LOG = Log.makeLog();
	private Discovery discovery;
	
	public DiscoveryDeviceHandler(String pathSpec, SecurityHandler securityHandler, Discovery discovery) {
		super(pathSpec, securityHandler);
		this.discovery = discovery;
	}
	
	@Override
	public void handlePost(Request request, Response response) throws IOException {
		// Taken before the body is parsed, so it marks when the request reached the handler rather
		// than when parsing finished.
		long date = System.currentTimeMillis();
		
		DiscoveryMessage msg = JsonRequestParser.parse(request, response, DiscoveryMessage.class);
		// A null result means the body could not be parsed as a DiscoveryMessage; the request is
		// rejected as malformed unless the parser already set its own status.
		if (msg == null) {
			if (response.getStatus() == HttpStatus.OK_200) {
				response.setStatus(HttpStatus.BAD_REQUEST_400);
			}
			return;
		}
		
		String sourceAddr = Request.getRemoteAddr(request);
			
		DirectedDiscoveryResponse reply;
		try {
			// The remote address string goes through InetAddress.getByName; an
			// UnknownHostException from it lands in the same catch and yields 500. The last
			// argument is a fixed source tag for this path.
			reply = discovery.handleDirectedDiscovery(msg.getMsg(), date, InetAddress.getByName(sourceAddr), "device-POST");
		}
		catch (Throwable e) {
			LOG.error(e, "Error handling directed discovery message");
			response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR_500);
			return;
		}

		// A null reply from discovery is answered with 400 and no body.
		if (reply == null) {
			response.setStatus(HttpStatus.BAD_REQUEST_400);
			return;
		}
		
		// Only reached with a non-null reply, which becomes the JSON body; the status is left as
		// it stands.
		JsonResponseWriter.write(response, reply);
	}
}
