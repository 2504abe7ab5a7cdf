/*
 * Sends a request whose body is a Jetty content object supplied by the caller, used directly in
 * place of the base class's rate-limited stream. Once the exchange completes, the body is closed
 * if it is closeable.
 */
package com.albenex.pss.util.http;

import com.albenex.pss.util.IoUtil;

import java.io.Closeable;
import java.io.IOException;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.http.HttpMethod;

public class HttpContentProviderRequest extends HttpRequest {
	private Request.Content requestData;

	public HttpContentProviderRequest(VdsHttpClient httpClient, String uri,
			HttpMethod m, Request.Content requestData) {
		super(httpClient, uri, m);
		this.requestData = requestData;
	}

	@Override
	protected Request.Content getContentProvider() throws IOException {
		return requestData;
	}

	@Override
	protected void freeRequestData() {
		// Only closeable bodies hold something to release; other content types are left as they
		// are.
		if (requestData instanceof Closeable) {
			IoUtil.close((Closeable) requestData);
		}
	}

	@Override
	public void setTransportVersion(int requestedVersion) {
		// The requested version travels as a custom header on this request.
		request.headers(h -> h.add("X-PSS-Transport-Version", "" + requestedVersion));
	}

}
