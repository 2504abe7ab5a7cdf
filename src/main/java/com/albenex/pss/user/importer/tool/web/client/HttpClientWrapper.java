/*
 * Wraps one Apache CXF WebClient, set up for JSON with a Gson provider, to call the server's REST
 * API. The constructors open the connection and can add Basic or Digest credentials,
 * waitForServerReady polls a status endpoint, and initPublicSession gets session cookies and a
 * CSRF token. The get, post, put and delete methods then send requests on the same client. The
 * client is a static field, so every instance shares the path, query, headers and cookies of the
 * last one built. Cookies from initPublicSession, post and put responses are copied back into
 * request headers by getNewCookies, so later calls carry the session.
 */
package com.albenex.pss.user.importer.tool.web.client;

import com.albenex.pss.manager.webserver.api.GsonJsonProvider;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.CsrfTokenAdto;
import com.albenex.pss.user.importer.tool.web.client.reference.ApiUrls;

import com.albenex.pss.user.importer.tool.web.client.util.HttpCookies;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.jaxrs.client.WebClient;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.http.HttpStatus;

public class HttpClientWrapper {
	private static final Log LOG = Log.makeLog();

	private static final String CSRF_KEY = "X-Pss-Csrf-Token";

	/**
	 * Static, so building any new wrapper replaces the client that all existing instances use.
	 */
	private static WebClient client;

	public HttpClientWrapper(String url, int timeoutSecs)  {
		setupClientConnection(url, timeoutSecs);
	}

	/**
	 * With useDigestAuth the key and secret go to the HTTP conduit as a Digest policy. Otherwise a
	 * Basic header is added only when both are non-empty; for key "k" and secret "s" it is "Basic
	 * " followed by the Base64 of the UTF-8 bytes of "k:s". If both are empty, no credentials are
	 * sent.
	 */
	public HttpClientWrapper(final String url, int timeoutSecs, final String apiKey, final String apiSecret, boolean sessionlessAuth, boolean useDigestAuth)  {
		setupClientConnection(url, timeoutSecs);
		if (useDigestAuth) {
			// Digest authorisation
			final AuthorizationPolicy authPolicy = new AuthorizationPolicy();
			authPolicy.setAuthorizationType("Digest");
			authPolicy.setUserName(apiKey);
			authPolicy.setPassword(apiSecret);
			WebClient.getConfig(client).getHttpConduit().setAuthorization(authPolicy);
		} else if (apiKey.length() > 0 && apiSecret.length() > 0) {
			// Basic authorisation with api key and secret
			final String basicCredentials = Base64.getEncoder().encodeToString((apiKey + ":" + apiSecret).getBytes(StandardCharsets.UTF_8));
			client.header("Authorization", "Basic " + basicCredentials);
		}

		// Tells the server which scheme the credentials on each request use.
		if (sessionlessAuth) {
			client.header("X-Sessionless-Auth", useDigestAuth ? "Digest" : "Basic");
		}
	}

	/**
	 * Each call builds a new client and assigns it to the shared static field. Both timeouts are
	 * in milliseconds, so timeoutSecs 120 gives 120000 ms for the synchronous wait and for the
	 * receive timeout.
	 */
	private void setupClientConnection (String url, int timeoutSecs) {
		// @formatter:off
		final List<Object> providers = new ArrayList<>();
		providers.add(new GsonJsonProvider());
		client = WebClient.create(url, providers);

		// Set a custom fault listener
		WebClient.getConfig(client).getBus().getProperties().put(
			"org.apache.cxf.logging.FaultListener", new CustomFaultListener());

		client.type(MediaType.APPLICATION_JSON_TYPE);
		client.accept(MediaType.APPLICATION_JSON_TYPE);
		// Chunked transfer encoding is turned off, so request bodies are sent with a known length.
		WebClient.getConfig(client).getHttpConduit().getClient().setAllowChunking(false);
		WebClient.getConfig(client).setSynchronousTimeout(timeoutSecs * 1000L);
		WebClient.getConfig(client).getHttpConduit().getClient().setReceiveTimeout(timeoutSecs * 1000L);
				// @formatter:on
	}

	/**
	 * Polls the public status path about once a second until it answers with a 2xx status. Any
	 * failure before 20 seconds have passed since the start is logged and retried; after that an
	 * IOException is thrown. An interrupt during the pause is ignored and polling goes on.
	 */
	public void waitForServerReady() throws IOException {
		final Date timeout = new Date(System.currentTimeMillis() + 20000);

		client.replacePath(ApiUrls.getPublicStatusUrl());
		while (true) {
			try {
				client.get();
				// A non-2xx status is thrown inside the try, so it goes to the same retry handler
				// as a connection failure.
				if ((client.getResponse().getStatus() < 200) || (client.getResponse().getStatus() > 299)) {
					throw new IOException("Unexpected response from Public Status resource: " + client.getResponse().getStatus());
				} else {
					// ok
					return;
				}
			} catch (Exception e) {
				if (new Date().after(timeout)) {
					LOG.trace(e, e.getMessage());
					throw new IOException("Server failed to start within 10 seconds");
				} else {
					LOG.trace(e.getMessage());
					LOG.warn("Cannot communicate with the server. Trying again...");
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				// ok
			}
		}
	}

	/**
	 * Reads cookies from the last response. A "csrfToken" cookie replaces the CSRF request header.
	 * Any other cookie is stored as an entry in the client's Cookie header list.
	 */
	private void getNewCookies(WebClient client) {
		Map<String, HttpCookie> newCookies = HttpCookies.getCookies(client.getResponse());

		// install cookies
		for (HttpCookie cookie : newCookies.values()) {
			LOG.trace("Installing cookie " + cookie.getName());

			if (cookie.getName().equals("csrfToken")) {
				// The old token values are cleared first, so the header holds only the newest
				// token.
				if (client.getHeaders().get(CSRF_KEY) != null) {
					client.getHeaders().get(CSRF_KEY).clear();
				}
				client.header(CSRF_KEY, cookie.getValue());
			} else {
				// Other cookies are kept as Cookie headers, replacing any earlier header for the
				// same cookie; a version 0 cookie gets no $Version prefix.
				final List<String> cookieHeaders = new ArrayList<>();
				final List<String> existingCookies = client.getHeaders().get("Cookie");
				if (existingCookies != null) {
					for (String existing : existingCookies) {
						// An entry is dropped if the cookie name appears at its start or right
						// after a ";". With existing "sid=1" and a new cookie sid=2, the list
						// becomes just "sid=2".
						if (!existing.startsWith(cookie.getName() + "=") && !existing.contains(";" + cookie.getName() + "=")) {
							cookieHeaders.add(existing);
						}
					}
				}
				cookieHeaders.add((cookie.getVersion() == 0 ? "" : "$Version=" + cookie.getVersion() + ";") + cookie.getName() + "=" + cookie.getValue());
				// The header is cleared and the whole list is added again, because header()
				// appends values.
				client.replaceHeader("Cookie", null);
				client.header("Cookie", cookieHeaders.toArray());
			}
		}
	}

	/**
	 * A 404 is accepted as success but installs nothing. A 2xx response installs its cookies, then
	 * reads a CsrfTokenAdto body. Any other status is thrown as WebApplicationException carrying
	 * the response.
	 */
	public void initPublicSession() {
		client.replacePath(ApiUrls.getInitPublicSessionUrl());
		final Response responseInitial = client.get();
		if (((responseInitial.getStatus() >= 200) && (responseInitial.getStatus() <= 299)) ||
				responseInitial.getStatus() == HttpStatus.NOT_FOUND_404) {
			if (responseInitial.getStatus() != HttpStatus.NOT_FOUND_404) {
				getNewCookies(client);
				final CsrfTokenAdto csrfTokenAdto = responseInitial.readEntity(CsrfTokenAdto.class);
				if (csrfTokenAdto.csrfToken != null) {
					// This runs after getNewCookies, so a token in the body overrides one taken
					// from a cookie.
					client.replaceHeader(CSRF_KEY, csrfTokenAdto.csrfToken);
				}
			}
		} else {
			throw new WebApplicationException(responseInitial);
		}
	}

	/**
	 * Sends an empty query, which clears any query left by an earlier call.
	 */
	public <T> T get (final String path, final Class<T> responseClass) {
		return get(path, "", responseClass);
	}

	public <T> T get (final String path, final String query, final Class<T> responseClass) {
		final String queryParamMessage = StringsUtil.isNullOrWhiteSpace(query) ? "" : " with params: " + query;

		try {
			LOG.trace("Sending GET '" + path + "'" + queryParamMessage + " ...");
			// Path and query are both replaced, because the shared client keeps them from the
			// previous request.
			client.replacePath(path);
			client.replaceQuery(query);
			return client.get(responseClass);
		} catch (Throwable t) {
			// Errors are logged with decodeError's detail and rethrown unchanged.
			LOG.trace(t, "GET '" + path + "'" + queryParamMessage + " error: " + decodeError(t));
			throw t;
		}
	}

	public void post (final String path, final Object body) {
		try {
			setClientType(body);
			// Returns the client to its base address before the path is replaced.
			client.back(true);

			client.replacePath(path);
			client.post(body);

			// Cookies are installed before the status check, so cookies from an error response are
			// kept too.
			getNewCookies(client);
			if ((client.getResponse().getStatus() < 200) || (client.getResponse().getStatus() > 299)) {
				throw new WebApplicationException(client.getResponse());
			}
			LOG.trace("POST gets response " + client.getResponse().getStatus());
		} catch (Throwable t) {
			LOG.trace(t, "POST '" + path + "' error: " + decodeError(t));
			throw t;
		}
	}

	/**
	 * Same flow as the void post, but the response body is read as responseClass and returned once
	 * the status is 2xx.
	 */
	public <T> T post (final String path, final Object body, final Class<T> responseClass) {
		try {
			setClientType(body);
			client.replacePath(path);

			T result = client.post(body, responseClass);

			getNewCookies(client);
			if ((client.getResponse().getStatus() < 200) || (client.getResponse().getStatus() > 299)) {
				throw new WebApplicationException(client.getResponse());
			}
			LOG.trace("POST gets response " + client.getResponse().getStatus());
			return result;
		} catch (Throwable t) {
			LOG.trace(t, "POST '" + path + "' error: " + decodeError(t));
			throw t;
		}

	}

	/**
	 * Unlike post and put, a DELETE response's cookies are not installed.
	 */
	public void delete(String path) {
		try {
			// A null body is not a File, so this resets the content type to JSON.
			setClientType(null);

			client.replacePath(path);
			client.delete();
			if ((client.getResponse().getStatus() < 200) || (client.getResponse().getStatus() > 299)) {
				throw new WebApplicationException(client.getResponse());
			}
			LOG.trace("DELETE gets response " + client.getResponse().getStatus());
		} catch (Exception e) {
			LOG.trace("DELETE '" + path + "' error: " + e.getMessage());
			throw e;
		}
	}

	protected void put(String path, final Object body) {
		try {
			setClientType(body);

			client.replacePath(path);
			client.put(body);

			getNewCookies(client);
			if ((client.getResponse().getStatus() < 200) || (client.getResponse().getStatus() > 299)) {
				throw new WebApplicationException(client.getResponse());
			}
			LOG.trace("PUT gets response " + client.getResponse().getStatus());
		} catch (Exception e) {
			// Describes the error, including the response body when one is available.
			LOG.trace("PUT '" + path + "' error: " + decodeError(e));
			throw e;
		}
	}

	/**
	 * Chooses the content type from the body: a File ending ".xml" in any case (for example
	 * "Users.XML") is sent as application/xml, any other File as application/octet-stream, and
	 * everything else as JSON.
	 */
	private void setClientType(Object body) {
		if (body instanceof File) {
			if (((File) body).getName().toLowerCase().endsWith(".xml")) {
				client.type("application/xml");
			} else {
				client.type("application/octet-stream");
			}
		} else {
			client.type(MediaType.APPLICATION_JSON_TYPE);
		}
	}

	/**
	 * For a WebApplicationException, builds a multi-line text with the exception class, any
	 * non-empty message, the status, the content type and the response body. If the body can't be
	 * read, for example because it was already consumed, the read error is shown instead. Any
	 * other throwable gives its toString().
	 */
	private String decodeError (final Throwable e) {
		if (e instanceof WebApplicationException) {
			final WebApplicationException wae = (WebApplicationException) e;
			final StringBuilder message = new StringBuilder();
			message.append("\n");
			message.append(e.getClass());
			message.append("\n");
			if ((wae.getMessage() != null) && (!"".equals(wae.getMessage()))) {
				message.append(wae.getMessage());
				message.append("\n");
			}

			final jakarta.ws.rs.core.Response response = wae.getResponse();
			if (response != null) {
				message.append("Status: ").append(response.getStatus());
				message.append("\n");
				message.append("Content-type: ").append(response.getMediaType());
				message.append("\n");

				try {
					message.append(response.readEntity(String.class));
					message.append("\n");
				} catch (final Throwable x) {
					message.append("Cannot decode: ").append(x);
				}
			} else {
				message.append("No response");
			}
			return message.toString();
		}

		return e.toString();
	}
}
