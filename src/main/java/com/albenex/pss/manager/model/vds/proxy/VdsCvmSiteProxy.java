/*
 * Relays browser HTTP requests for one remote site over that site's VdsClientSession and turns the
 * site's framed reply stream back into servlet responses. Each VdsCvmProxyRequest is registered by
 * request id. sendRequired queues it, and sendNextEvent batches the queued data into one
 * sendProxyHttp call, with at most one send in flight. handleSiteResult feeds the returned packets
 * to SiteDataHandler, which dispatches each packet to its request by id. Replacing or clearing the
 * session finishes every registered request.
 */
package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.vds.VdsClientEventResponse;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.logic.vds.VdsWebSessionSetupResult;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OnCloseExecutor;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.ByteBufferInputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.util.Callback;

public class VdsCvmSiteProxy {

	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private final VdsSiteController site;
	private final boolean allowUseCvmAppStatic;
	private VdsClientSession session;
	private boolean useCvmAppStatic;
	/**
	 * Live requests keyed by request id and read by SiteDataHandler; entries leave through
	 * requestComplete or close.
	 */
	private final ConcurrentHashMap<Integer, VdsCvmProxyRequest> requests = new ConcurrentHashMap<>();

	private ArrayList<VdsCvmProxyRequest> pendingRequests = new ArrayList<>();
	/**
	 * True while a batch is in flight; cleared by that batch's completion callback or by close.
	 */
	private boolean sendOutstanding;

	private final String uriPathPrefix;

	public VdsCvmSiteProxy(Logic logic, VdsSiteController site) {
		this.logic = logic;
		// only enable using static files if the setting in the init file is enabled
		this.allowUseCvmAppStatic = logic.getInitSettings().getWebProxyUseCvmAppStatic();
		this.site = site;
		this.uriPathPrefix = "/site/" + site.getId();
		setSession(site.getSession());
	}

	public boolean getUseCvmAppStatic() {
		return useCvmAppStatic;
	}

	public String getName() {
		return site.getName();
	}

	public long getId() {
		return site.getId();
	}

	public String getUriPathPrefix() {
		return uriPathPrefix;
	}

	/**
	 * Closes outside the lock before storing the new session, so the old session's requests are
	 * finished first. During that gap session is null, so new requests are refused.
	 */
	public final void setSession(VdsClientSession session) {
		synchronized (this) {
			if (session == this.session) {
				return;
			}
		}

		LOG.info("Site %s set session %s", site, session != null);
		close();

		synchronized (this) {
			this.session = session;
			useCvmAppStatic = allowUseCvmAppStatic && isSiteAtSameVersionAsCvm();
		}
	}

	public String getSiteIdentifier() {
		return site.getIdentifier();
	}

	/**
	 * Returns false and leaves the response to the caller when no session exists. The locked
	 * recheck covers a close that ran after the unlocked check, and registering under the lock
	 * keeps close from missing the new entry.
	 */
	public boolean handleClientRequest(HttpServletRequest request, HttpServletResponse response, VdsCvmSiteRequestData requestData) throws IOException {
		if (session == null) {
			LOG.info("handleClientRequest %s %s - no session to site", request.getMethod(), request.getPathInfo());
			return false;
		}

		VdsCvmProxyRequest proxy = new VdsCvmProxyRequest(this, request, response, requestData);

		synchronized (this) {
			if (session == null) {
				LOG.info("handleClientRequest %s %s - no session to site", request.getMethod(), request.getPathInfo());
				return false;
			}
			requests.put(requestData.getRequestId(), proxy);
		}
		proxy.start();
		return true;
	}

	/**
	 * Ignored once the session is gone; the contains check keeps a request in a batch at most
	 * once.
	 */
	public void sendRequired(VdsCvmProxyRequest req) {
		synchronized (this) {
			if (session == null) {
				return;
			}

			if (!pendingRequests.contains(req)) {
				pendingRequests.add(req);
			}
		}

		sendNextEvent(false);
	}

	public void requestComplete(VdsCvmProxyRequest req) {
		requests.remove(req.requestData.getRequestId());
	}

	/**
	 * Clears the queue and the session under the lock first, so no new work is added. It then
	 * finishes each registered request through one OnCloseExecutor.
	 */
	public final void close() {
		synchronized (this) {
			sendOutstanding = false;
			pendingRequests.clear();
			session = null;
		}

		try (OnCloseExecutor executor = new OnCloseExecutor();) {
			for (VdsCvmProxyRequest req : requests.values()) {
				req.finish(executor);
			}
		}
		requests.clear();
	}

	/**
	 * Only the send callback passes true; that frees the in-flight slot and drains whatever queued
	 * up meanwhile. Swapping the list puts later requests into the next batch. A failed send
	 * closes the whole proxy.
	 */
	private void sendNextEvent(boolean lastSendCompleted) {
		ArrayList<VdsCvmProxyRequest> sendRequests;
		VdsClientSession localSession;
		synchronized (this) {
			if (lastSendCompleted) {
				sendOutstanding = false;
			}

			if (sendOutstanding || pendingRequests.isEmpty() || session == null) {
				return;
			}

			sendOutstanding = true;
			sendRequests = pendingRequests;
			pendingRequests = new ArrayList<>();
			localSession = session;
		}

		VdsProxyHttpData proxyData = new VdsProxyHttpData();
		proxyData.requests = new ArrayList<>();

		for (VdsCvmProxyRequest req : sendRequests) {
			req.addPendingData(proxyData);
		}

		if (!localSession.sendProxyHttp(proxyData, event -> sendNextEvent(true))) {
			close();
		}
	}

	/**
	 * Async read with no timeout, since zero disables it. Reading pauses while SiteDataHandler
	 * waits on a content write and resumes through siteDataHandlerReady.
	 */
	public void handleSiteResult(HttpServletRequest request, HttpServletResponse response) throws IOException {
		ServletInputStream input = request.getInputStream();
		AsyncContext async = request.startAsync();
		async.setTimeout(0);

		input.setReadListener(new ReadListener() {

			// Stops a content callback that completes inside handleChunkFilled from reentering
			// onDataAvailable; the running loop rechecks isReady instead.
			boolean inCallback;

			SiteDataHandler dataHandler = new SiteDataHandler(this::siteDataHandlerReady);

			private synchronized void siteDataHandlerReady() {
				if (!inCallback) {
					try {
						onDataAvailable();
					} catch (IOException e) {
						onError(e);
					}
				}
			}

			@Override
			public synchronized void onDataAvailable() throws IOException {
				try {
					// Reads may be partial, so a chunk is handled only once it is full. A read of
					// 0 or -1 ends the loop until the container calls again.
					while (dataHandler.isReady() && input.isReady()) {
						ByteBuffer chunk = dataHandler.getNextChunkToFill();
						final int bytesRead = input.read(chunk.array(), chunk.position(), chunk.remaining());

						if (bytesRead > 0) {
							chunk.position(chunk.position() + bytesRead);

							if (!chunk.hasRemaining()) {
								inCallback = true;
								try {
									dataHandler.handleChunkFilled();
								} finally {
									inCallback = false;
								}
							}
						} else {
							break;
						}
					}
				} catch (Throwable t) {
					LOG.error(t, "Error handling response data");
					onError(t);
				}
			}

			@Override
			public void onAllDataRead() {
				response.setStatus(HttpServletResponse.SC_OK);
				async.complete();
			}

			@Override
			public void onError(Throwable t) {
				async.complete();
			}

		});
	}

	/**
	 * Fills the 8-byte header, then a payload of the announced length, then dispatches the packet.
	 * ready is false while a content write is pending.
	 */
	private class SiteDataHandler implements ProxyConsts {

		private ByteBuffer header;
		private ByteBuffer data;
		private boolean ready = true;
		private final Runnable readyCallback;

		SiteDataHandler(Runnable readyCallback) {
			this.header = ByteBuffer.allocate(1 + 1 + 4 + 2);
			this.header.order(ByteOrder.BIG_ENDIAN);
			this.readyCallback = readyCallback;
		}

		public boolean isReady() {
			return ready;
		}

		public void handleChunkFilled() throws IOException {
			if (data == null) {
				header.flip();
				// The mask makes the length unsigned, 0 to 65535. A non-zero length waits for the
				// payload with the header left at position 2; zero dispatches at once with no
				// payload.
				int len = header.getShort() & 0xFFFF;
				if (len > 0) {
					data = ByteBuffer.allocate(len);
					return;
				}
			}

			byte seq = header.get();
			byte flags = header.get();
			int requestId = header.getInt();

			ByteBuffer dataBuffer = data;
			header.position(0); // reset for next packet
			header.limit(1 + 1 + 4 + 2);
			data = null;

			if (dataBuffer != null) {
				dataBuffer.flip();
			}

			VdsCvmProxyRequest req = requests.get(requestId);

			// Packets with unknown ids or that fail the request's sequence check are dropped.
			if (req == null || !req.responseCheckSeq(seq)) {
				LOG.info("ignore chunk for request %s", requestId);
				return;
			}

			// status flag
			if ((flags & 1) != 0) {
				assert dataBuffer != null : "data shouldn't be null if STATUS flag set";
				int statusCode = dataBuffer.getInt();
				req.setResponseStatus(statusCode);
			}

			// end of stream flag
			boolean eof = (flags & 4) != 0;

			// headers flag
			if ((flags & 2) != 0 || dataBuffer == null || !dataBuffer.hasRemaining()) {
				// Empty packets also take this branch, so eof can finish the response: for example
				// a status packet once its 4 bytes are read, or a bare end-of-stream packet. A
				// line "Content-Type: text/html" sets that header, and lines without a colon are
				// skipped.
				if (dataBuffer != null && dataBuffer.hasRemaining()) {
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteBufferInputStream(dataBuffer), StandardCharsets.UTF_8));) {
						String line;
						while ((line = reader.readLine()) != null) {
							int colon = line.indexOf(':');
							if (colon == -1) {
								continue;
							}

							req.setResponseHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
						}
					}
				}

				req.addRequiredResponseHeaders();

				if (eof) {
					req.finishResponseContent();
				}
			} else {
				// Reading resumes after success or failure, so one failed write does not stall the
				// stream.
				ready = false;
				req.addResponseContent(dataBuffer, new Callback() {

					@Override
					public void succeeded() {
						ready = true;
						readyCallback.run();
					}

					@Override
					public void failed(Throwable x) {
						ready = true;
						readyCallback.run();
					}
				}, eof);

			}
		}

		public ByteBuffer getNextChunkToFill() {
			return data != null ? data : header;
		}

	}

	/**
	 * Needs user replication or an admin visitor; otherwise a failed login is audited. On an OK
	 * reply each cookie string may yield several cookies, stored by name, so a later cookie
	 * replaces an earlier one with the same name. Returns true even if no cookie was stored.
	 */
	public boolean setupAuthorizedSessionForSite(Logic logic, HttpServletRequest httpRequest, AuditSession auditSession, PssVisit impersonateUser) {
		VdsClientSession localSession;
		synchronized (this) {
			localSession = session;
		}
		if (localSession == null) {
			LOG.info("Setup authenticated session for site %s failed - site is not connected", getSiteIdentifier());
			return false;
		}

		WebSessionSetupRequest req = new WebSessionSetupRequest();
		req.auditUser = new AuditSessionMetadata(auditSession);
		req.passthroughUser = logic.getSettings().getVdsReplicateUsers();
		req.sysAdmin = impersonateUser.isAdmin();
		req.urlPrefix = uriPathPrefix;

		if (!req.passthroughUser && !req.sysAdmin) {
			LOG.info("Did not setup authenticated session for site %s: user replication is disabled and user is not a sysadmin", getSiteIdentifier());
			logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession), AuditTemplateType.LOGIN_FAILED_CVM_PROXY_NO_USER,
					getSiteIdentifier());
			return false;
		}

		VdsClientEventResponse response = localSession.setupSiteWebSession(req, 6000);
		if (response.isOk()) {
			LOG.info("Setup authenticated session for site %s", getSiteIdentifier());
			logic.auditLogic().logAudit(new AuditEntryBuilder().withAuditSession(auditSession), AuditTemplateType.VDS_ACCESS_SITE_WEB,
					getSiteIdentifier());

			VdsCvmSiteProxyCookieStore cookieStore = VdsCvmSiteProxyCookieStore.getSiteCookieStore(httpRequest, getId(), true);
			VdsWebSessionSetupResult result = (VdsWebSessionSetupResult) response;

			if (result.cookies != null && cookieStore != null) {
				result.cookies.forEach(cookieString -> {
					HttpCookie.parse(cookieString).forEach(cookie -> {
						cookieStore.cookies.put(cookie.getName(), cookie);
					});
				});
			}

			return true;
		}

		return false;
	}

	private boolean isSiteAtSameVersionAsCvm() {
		if (session == null) {
			return false;
		}

		// Static files are used only when both version strings match exactly.
		return StringUtil.areEqual(site.getVersion(), Version.getVdsReportedVersion());
	}

	/**
	 * Keeps only the path and raw query; for example "/app/x?a=1" for site 7 becomes
	 * "/site/7/app/x?a=1".
	 */
	public String getRedirectUri(String value) throws URISyntaxException {
		URI uri = new URI(value);
		String query = uri.getRawQuery();
		return logic.getWebServerController().getRedirectUri(uriPathPrefix + uri.getPath() + (query != null ? "?" + query : ""));
	}
}
