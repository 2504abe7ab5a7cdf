/*
 * Serves static resources through Jetty's ResourceServlet, but only to requests whose allowed
 * address functions include WEB; all others get a bare 404. Before serving, it adds the configured
 * response headers and tells HttpHeaderOptions whether the target is an HTML page.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.api.Dispatcher;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.eclipse.jetty.ee10.servlet.ResourceServlet;

public class SecureDefaultServlet extends ResourceServlet {
	private static final long serialVersionUID = 4326376725838215817L;

	private final transient HttpHeaderOptions httpHeaderOptions;

	public SecureDefaultServlet(HttpHeaderOptions httpHeaderOptions) {
		this.httpHeaderOptions = httpHeaderOptions;
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		// Only serve resources where the WEB function is allowed
		if (!PssWebUtil.getAllowedFunctions(request).contains(WebServerConfig.AddressFunction.WEB)) {
			response.setStatus(404);
			return;
		}
		String uri = getResourceUri(request);
		// HTML detection uses the dispatcher's resolved URI when one exists, else the raw request
		// URI, so /app/index.html counts as HTML while /app/ does not.
		boolean isHtml = uri.endsWith(".html");
		httpHeaderOptions.addResponseHeaders(request, response, isHtml);
		super.service(request, response);
	}

	private String getResourceUri(HttpServletRequest request) {
		Dispatcher.ResourceDescriptor resourceDescriptor = Dispatcher.getResourceDescriptor(request);
		return resourceDescriptor == null
				? request.getRequestURI()
				: resourceDescriptor.uri();
	}
}
