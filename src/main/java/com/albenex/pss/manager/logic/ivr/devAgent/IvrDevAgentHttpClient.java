/*
 * Adapts Jetty's HttpClient to the device agent's HTTP interface. The constructor builds and
 * starts one client with its own small named thread pool and client-side SSL. Each createRequest
 * wraps a new Jetty request in a SimpleHttpRequest, which the agent drives with postJson or
 * getJson and which reports once through the caller's listener with the status code and any
 * failure. The started client is also exposed so a WebSocket client can be built on it. close
 * stops the client before its thread pool.
 */
package com.albenex.pss.manager.logic.ivr.devAgent;

import com.albenex.devAgent.DevAgentDevice;
import com.albenex.devAgent.DevAgentFile;
import com.albenex.devAgent.DevAgentHttpClient;
import com.albenex.devAgent.InputStreamWithLength;
import com.albenex.devAgent.impl.Util;
import com.albenex.pss.manager.util.NotImplementedException;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpClientTransport;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Result;
import org.eclipse.jetty.client.transport.HttpClientTransportOverHTTP;
import org.eclipse.jetty.client.BufferingResponseListener;
import org.eclipse.jetty.client.BytesRequestContent;
import org.eclipse.jetty.client.DigestAuthentication;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

public class IvrDevAgentHttpClient implements DevAgentHttpClient {
	/**
	 * Idle connections are closed after 71 seconds.
	 */
	private static final int SOCKET_IDLE_TIMEOUT_MS = 71000;
	private static final int MAX_CONNECTIONS_PER_DESTINATION = 3;
	private static final byte[] EMPTY = new byte[0];
	private static final Log LOG = Log.makeLog();
	private QueuedThreadPool threadPool;
	private HttpClient httpClient;
	private boolean verbose;
	private ScheduledExecutorService executor;

	public IvrDevAgentHttpClient(final boolean verbose) throws Exception {
		// Defaults are one selector, at most three threads and four connections per destination.
		this(verbose, 1, 3, 4);
	}

	public IvrDevAgentHttpClient(final boolean verbose, final int selectors, final int maxThreads,
			final int maxConnectionsPerDest) throws Exception {
		this.verbose = verbose;
		final HttpClientTransport transport = new HttpClientTransportOverHTTP(selectors);
		final SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
		this.httpClient = new HttpClient(transport);
		this.httpClient.setSslContextFactory(sslContextFactory);
		this.threadPool = new QueuedThreadPool();
		this.threadPool.setMaxThreads(maxThreads);
		this.threadPool.setName("devAgent");
		this.httpClient.setExecutor(this.threadPool);
		this.httpClient.setMaxConnectionsPerDestination(maxConnectionsPerDest);
		this.httpClient.setIdleTimeout(SOCKET_IDLE_TIMEOUT_MS);
		// The client is started here, so requests can be created as soon as construction returns.
		this.httpClient.start();
		this.executor = ThreadUtil.newSingleThreadScheduledExecutor("simple-client", 0, false, false);
	}

	/**
	 * Each step's failure is only logged, so later steps still run. The client stops before the
	 * thread pool it runs on.
	 */
	public void close() {
		try {
			this.httpClient.stop();
		} catch (Exception e) {
			LOG.error(e, "Error shutting down http client");
		}
		this.executor.shutdown();
		try {
			this.threadPool.stop();
		} catch (Exception e) {
			LOG.error(e, "Error shutting down thread pool");
		}
	}

	@Override
	public void setupProxy(final String proxyHost, final int proxyPort) {
		throw new NotImplementedException();
	}

	@Override
	public HttpRequest createRequest(final URI uri, final int timeoutMs, final HttpRequestListener listener) {
		return new SimpleHttpRequest(uri, timeoutMs, listener);
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	private class SimpleHttpRequest implements HttpRequest {
		private URI uri;
		private HttpRequestListener listener;
		private Request request;
		private String jsonResponse;
		/**
		 * Set at construction, so the logged duration also counts any time before the request was
		 * sent.
		 */
		private long start = System.currentTimeMillis();

		public SimpleHttpRequest(final URI uri, final int timeoutMs, final HttpRequestListener listener) {
			this.uri = uri;
			this.request = IvrDevAgentHttpClient.this.httpClient.newRequest(uri);
			this.listener = listener;
			this.request.timeout(timeoutMs, TimeUnit.MILLISECONDS);
		}

		private BufferingResponseListener makeBufferingListener() {
			// Buffers up to 32768 bytes of response body and keeps it only when the content type
			// mentions json. The listener then gets the HTTP status, or -1 when no response
			// arrived, together with any failure.
			return new BufferingResponseListener(32768) {
				@Override
				public void onComplete(final Result result) {
					final String contentType = result.getResponse().getHeaders().get(HttpHeader.CONTENT_TYPE);
					if (contentType != null && contentType.contains("json")) {
						try {
							jsonResponse = getContentAsString();
						} catch (Throwable t) {
							System.out.println("Failed to decode JSON response: " + t.getMessage());
						}
					}
					if (verbose) {
						LOG.info(result.getRequest().getMethod() + " " + result.getRequest().getURI() + ": "
								+ (result.isSucceeded() ? "OK" : "error") + " "
								+ (result.getFailure() != null ? result.getFailure()
										: result.getResponse() != null ? result.getResponse().getStatus() : "")
								+ " " + (System.currentTimeMillis() - start) + "ms");
						if (jsonResponse != null) {
							LOG.trace("  " + jsonResponse);
						}
					}
					listener.complete(SimpleHttpRequest.this,
							result.getResponse() == null ? -1 : result.getResponse().getStatus(), result.getFailure());
				}
			};
		}

		@Override
		public void setDigestAuth(final String user, final String password) {
			// Authentication is stored on the shared client and cleared first, so the latest
			// credentials replace those set for every earlier request.
			httpClient.getAuthenticationStore().clearAuthentications();
			httpClient.getAuthenticationStore()
					.addAuthentication(new DigestAuthentication(uri, "API Login", user, password));
		}

		@Override
		public void putFile(DevAgentDevice device, DevAgentFile file, long offset) {
			this.listener.complete(this, -1, new NotImplementedException());
		}

		@Override
		public void postJson(String json) {
			if (verbose) {
				LOG.info("POST " + uri + "...");
				if (!Util.isEmpty(json)) {
					LOG.trace("  " + json);
				}
			}
			this.request.method(HttpMethod.POST);
			this.request.accept("application/json");
			// A null body is sent as zero bytes.
			this.request.body(new BytesRequestContent("application/json;charset=utf8",
					json == null ? EMPTY : json.getBytes(StandardCharsets.UTF_8)));
			this.request.send(makeBufferingListener());
		}

		@Override
		public void getJson() {
			if (verbose) {
				LOG.info("GET " + uri + "...");
			}
			this.request.method(HttpMethod.GET);
			this.request.accept("application/json");
			this.request.send(makeBufferingListener());
		}

		@Override
		public InputStreamWithLength getBinary() {
			throw new NotImplementedException();
		}
		
		@Override
		public void abort(){
			// Fails the request if it has not completed yet, and the completion listener then
			// reports that failure.
			this.request.abort(new Error("request aborted"));
		}
		
		@Override
		public String getResponseText(){
			// Null unless a response with a JSON content type has completed.
			return this.jsonResponse;
		}
	}
}
