/*
 * Handles POST requests that open an agent connection. The JSON body must carry a did, which is
 * passed to Discovery with the local and remote socket addresses, and Discovery's answer is
 * written back as JSON. A bad body yields 400 unless the parser already set an error status, a
 * Discovery failure yields 500, and a null answer yields 404.
 */
package com.albenex.pss.manager.comms;

import com.albenex.pss.manager.json.DevagentOpenRequestAdto;
import com.albenex.pss.manager.json.DevagentOpenResponseAdto;
import com.albenex.pss.manager.logic.device.discovery.Discovery;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.InetAddress;

import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;

public class AgentConnectionServerHandler extends CommsResourceHandler implements PostHandler {

    private static final Log LOG = Log.makeLog();

    private final Discovery discovery;

    public AgentConnectionServerHandler(String path, SecurityHandler securityHandler, Discovery discovery) {
        super(path, securityHandler);
        this.discovery = discovery;
    }

    @Override
    public void handlePost(final Request request, final Response response) throws IOException {
        final DevagentOpenRequestAdto openRequest = JsonRequestParser.parse(request, response,
                DevagentOpenRequestAdto.class);
        if ((openRequest == null) || (openRequest.did == null)) {
            // JsonRequestParser may already have set 415, 411, 413 or 500, so only a non-error
            // status is replaced; a body that parsed but has no did becomes 400.
            if (!response.isCommitted() && response.getStatus() < 400) {
                response.setStatus(400);
            }
            return;
        }

        String sourceAddr = Request.getRemoteAddr(request);
        String localAddr = Request.getLocalAddr(request);

        DevagentOpenResponseAdto openResponse;
        try {
            // Any failure here, including an address that getByName cannot turn into an
            // InetAddress, is reported as 500.
            openResponse = discovery.handleAgentConnectionServerOpenRequest(openRequest.did,
                    InetAddress.getByName(localAddr), InetAddress.getByName(sourceAddr));
        } catch (Throwable e) {
            LOG.error(e, "Error handling agent connection server open request");
            response.setStatus(500);
            return;
        }

        if (openResponse == null) {
            response.setStatus(404);
            return;
        }

        JsonResponseWriter.write(response, openResponse);
    }
}
