/*
 * Runs on the site side of the proxy. performProxyRequests turns each batched entry into a
 * VdsSiteProxyRequest aimed at the local web server and feeds it body data, eof or abort.
 * pushResponseData frames status, headers and body into packets appended to one shared
 * AsyncRequestContent. Each packet holds a 2-byte length, a sequence byte, flags, a 4-byte request
 * id, then the payload. sendHttpProxyResponseData streams that content, one at a time, and it is
 * closed after an idle delay or, in rapid mode, once no request has started; the next push then
 * opens a fresh content.
 */
package com.albenex.pss.manager.model.vds.proxy;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webclient.VdsWebClient;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.client.AsyncRequestContent;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.StringUtil;
import org.eclipse.jetty.util.URIUtil;
import org.eclipse.jetty.util.thread.Scheduler;

public class VdsSiteProxyManager {

	private static final Log LOG = Log.makeLog();
	/**
	 * Idle close delay in normal mode; each push while sending restarts it.
	 */
	private static final int MAX_IDLE_TIME_MSECS = 25000;
	/**
	 * Close delay in rapid mode when a send begins while some request is still running.
	 */
	private static final int MAX_RAPID_IDLE_TIME_MSECS = 200;

	private final VdsClient client;
	private final ConcurrentHashMap<Integer, VdsSiteProxyRequest> requests = new ConcurrentHashMap<>();
	/**
	 * Holds at most 10 cookies, each dropped one minute after its last access; shared with every
	 * request.
	 */
	private final Cache<String, HttpCookie> sessionCookieCache = CacheBuilder.newBuilder().maximumSize(10).expireAfterAccess(Duration.ofMinutes(1)).build();
	/**
	 * Single thread, so waits on finished sends run one after another.
	 */
	private ExecutorService responseExecutor = ThreadUtil.newSingleThreadExecutor("vds-proxy", 0);
	private boolean rapidResponseMode;

	/**
	 * Content that packets are currently appended to; null after a close until the next push.
	 */
	private AsyncRequestContent responseContent;
	/**
	 * Content currently being streamed; null when no send is in flight.
	 */
	private AsyncRequestContent sendingContent;
	private Scheduler.Task responseCloser;

	public VdsSiteProxyManager(VdsClient client) {
		this.client = client;
	}

	public synchronized void setRapidResponseMode(boolean rapidResponseMode) {
		this.rapidResponseMode = rapidResponseMode;
	}

	public Logic getLogic() {
		return client.getLogic();
	}

	public HttpClient getHttpClient() {
		return client.getLocalProxyHttpClient();
	}

	/**
	 * Iterates over a snapshot of the values so the map may change while aborting.
	 */
	public void abortAllRequests() {
		for (VdsSiteProxyRequest req : new ArrayList<>(requests.values())) {
			req.abort();
		}
	}

	public void shutdown() {
		if (responseExecutor != null) {
			responseExecutor.shutdownNow();
			responseExecutor = null;
		}
	}

	/**
	 * Entries with a method start a new request; others address an existing request by id, and
	 * unknown ids are skipped. A new entry may carry data or eof too, applied right after start.
	 * abort skips the entry's data and eof. Each data item is Base64-decoded before input.
	 */
	public void performProxyRequests(VdsProxyHttpData httpData) {
		if (httpData.requests == null) {
			return;
		}

		for (VdsProxyHttpData.VdsProxyRequestData reqData : httpData.requests) {
			VdsSiteProxyRequest req;

			if (reqData.method != null) {
				req = new VdsSiteProxyRequest(this, reqData, sessionCookieCache);
				requests.put(req.id, req);
				req.start();
			} else {
				req = requests.get(reqData.id);
			}

			if (req == null) {
				continue;
			}

			if (reqData.abort != null) {
				req.abort();
				continue;
			}

			if (reqData.data != null) {
				reqData.data.forEach(d -> req.inputData(Base64.getDecoder().decode(d)));
			}
			if (reqData.eof != null) {
				req.inputEof();
			}
		}
	}

	public URI makeUri(VdsProxyHttpData.VdsProxyRequestData reqData) throws IOException {
		int port = client.getLogic().getWebServerController().getPrivateEndpointListenPort();

		if (port <= 0) {
			throw new IOException("Tunnel listen port not ready");
		}

		return URI.create(String.format("http://127.0.0.1:%s%s%s%s",
				port,
				URIUtil.encodePath(reqData.path),
				StringUtil.isBlank(reqData.query) ? "" : "?",
				StringUtil.isBlank(reqData.query) ? "" : reqData.query));
	}

	/**
	 * Packets go out in the order status, headers, body, end of stream. The callback rides on the
	 * last of headers or body, so status-only or eof-only calls never invoke it. eof also removes
	 * the request. The scheduled task then either restarts the idle close of the content already
	 * sending or starts a send.
	 */
	public synchronized void pushResponseData(int requestId, Integer status, String headers, ByteBuffer data, Callback callback, boolean eof, AtomicInteger seqGenerator) {
		if (responseContent == null) {
			responseContent = new AsyncRequestContent();
		}

		if (status != null) {
			ByteBuffer statusBuffer = ByteBuffer.allocate(4);
			statusBuffer.order(ByteOrder.BIG_ENDIAN);
			statusBuffer.putInt(status);
			statusBuffer.flip();
			// status flag
			pushResponsePacket(requestId, (byte) 1, statusBuffer, null, seqGenerator);
		}

		if (headers != null) {
			ByteBuffer headerData = ByteBuffer.wrap(headers.getBytes(StandardCharsets.UTF_8));
			// headers flag
			pushResponsePacket(requestId, (byte) 2, headerData, data == null ? callback : null, seqGenerator);
		}

		if (data != null) {
			pushResponsePackets(requestId, (byte) 0, data, callback, seqGenerator);
		}

		if (eof) {
			// end of stream flag
			pushResponsePackets(requestId, (byte) 4, null, null, seqGenerator);
			requests.remove(requestId);
		}

		AsyncRequestContent thisResponseContent = responseContent;

		HttpClient httpClient = getHttpClient();
		if (httpClient != null) {
			httpClient
					.getScheduler()
					.schedule(
							() -> {
								synchronized (VdsSiteProxyManager.this) {
									if (isUnclosedWithSendInProgress(thisResponseContent)) {
										if (!rapidResponseMode) {
											// In normal mode a push counts as activity and
											// restarts the MAX_IDLE_TIME_MSECS timer.
											scheduleResponseContentClose(thisResponseContent, MAX_IDLE_TIME_MSECS);
										} else if (eof && requests.values().stream().noneMatch(VdsSiteProxyRequest::hasStarted)) {
											// no further data to send and no requests in progress,
											// so just close the connection now
											closeResponseContentIfOpen(thisResponseContent);
										}
									} else {
										startSendingResponseContentIfRequired();
									}
								}
							}, 0, TimeUnit.SECONDS);
		}
	}

	/**
	 * The caller holds the lock. The task first closes the content at once in rapid mode when no
	 * request has started, or else arms the idle close. It then waits outside the lock for the
	 * send, clears sendingContent and starts again if responseContent is set.
	 */
	private void startSendingResponseContentIfRequired() {
		if (responseContent != null && sendingContent == null) {
			sendingContent = responseContent;
			AsyncRequestContent thisResponseContent = responseContent;
			VdsWebClient.FutureVdsResponse responseResult = client.sendHttpProxyResponseData(sendingContent);

			responseExecutor.submit(() -> {
				synchronized (VdsSiteProxyManager.this) {
					if (rapidResponseMode && requests.values().stream().noneMatch(VdsSiteProxyRequest::hasStarted)) {
						// no requests in progress, so just close the connection now
						closeResponseContentIfOpen(thisResponseContent);
					} else {
						scheduleResponseContentClose(thisResponseContent, rapidResponseMode ? MAX_RAPID_IDLE_TIME_MSECS : MAX_IDLE_TIME_MSECS);
					}
				}

				responseResult.get();

				synchronized (VdsSiteProxyManager.this) {
					sendingContent = null;
					startSendingResponseContentIfRequired();
				}
			});
		}
	}

	/**
	 * True only while this content is both the one being appended to and the one in flight,
	 * meaning it has been neither closed nor replaced.
	 */
	private boolean isUnclosedWithSendInProgress(AsyncRequestContent contentProvider) {
		return contentProvider == responseContent && contentProvider == sendingContent;
	}

	/**
	 * Cancels any pending closer first, so only one close timer exists.
	 */
	private void scheduleResponseContentClose(AsyncRequestContent thisResponse, int maxWaitTime) {
		if (isUnclosedWithSendInProgress(thisResponse)) {
			if (responseCloser != null) {
				responseCloser.cancel();
			}

			HttpClient httpClient = getHttpClient();
			if (httpClient != null) {
				responseCloser = httpClient.getScheduler().schedule(
						() -> closeResponseContentIfOpen(thisResponse),
						maxWaitTime,
						TimeUnit.MILLISECONDS);
			}
		}
	}

	private synchronized void closeResponseContentIfOpen(AsyncRequestContent response) {
		if (isUnclosedWithSendInProgress(response)) {
			if (!rapidResponseMode) {
				LOG.info("proxy responder idle - closing");
			}
			// Closing ends the streamed body; nulling the field makes the next push create new
			// content.
			responseContent.close();
			responseContent = null;
			if (responseCloser != null) {
				responseCloser.cancel();
			}
			responseCloser = null;
		}
	}

	private void pushResponsePackets(int requestId, byte flags, ByteBuffer data, Callback callback, AtomicInteger seqGenerator) {
		// Splits at 65535 bytes. For example, 150000 bytes go out as 65535, 65535 and 18930, and
		// only the last packet carries the callback and the eof bit.
		while (data != null && data.remaining() > 0xFFFF) {
			int limit = data.position() + 0xFFFF;
			ByteBuffer nextChunk = data.duplicate();
			nextChunk.limit(limit);
			data.position(limit);
			// only the last packet carries the end of stream flag
			pushResponsePacket(requestId, (byte) (flags & ~4), nextChunk, null, seqGenerator);
		}
		pushResponsePacket(requestId, flags, data, callback, seqGenerator);
	}

	private void pushResponsePacket(int requestId, byte flags, ByteBuffer data, Callback callback, AtomicInteger seqGenerator) {
		assert (data == null) || (data.remaining() < 0x10000);

		ByteBuffer header = ByteBuffer.allocate(1 + 1 + 4 + 2);
		header.order(ByteOrder.BIG_ENDIAN);
		// The short cast keeps the bit pattern: 65535 is written as 0xFFFF and the reader masks it
		// back. The sequence byte repeats every 256 packets.
		header.putShort(data == null ? 0 : (short) data.remaining());
		header.put((byte) seqGenerator.getAndIncrement());
		header.put(flags);
		header.putInt(requestId);
		header.flip();

		Callback mycb = new Callback() {

			@Override
			public void succeeded() {
				if (callback != null) {
					callback.succeeded();
				}
			}

			@Override
			public void failed(Throwable x) {
				LOG.error(x, "Error sending response (request %s)", requestId);
				if (callback != null) {
					// The caller gets a generic loss error; the cause is only logged.
					callback.failed(new Error("Response data lost"));
				}
			}
		};

		// Header and payload are joined so each packet is a single write.
		if (data == null || !data.hasRemaining()) {
			responseContent.write(header, mycb);
		} else {
			int totalLength = header.remaining() + data.remaining();
			ByteBuffer combinedBuffer = ByteBuffer.allocate(totalLength);
			combinedBuffer.put(header);
			combinedBuffer.put(data);
			combinedBuffer.flip();
			responseContent.write(combinedBuffer, mycb);
		}
	}

	/**
	 * Needs passthrough or sysAdmin. Passthrough looks up the audit user's name among PSS users.
	 * If none is found, sysAdmin falls back to the admin subject; otherwise null is returned. On
	 * success auto-login is audited and the cookie header comes back as a one-element list or
	 * null.
	 */
	public List<String> setupWebSession(WebSessionSetupRequest req) {
		Logic logic = client.getLogic();
		AuditSession auditSession = logic.getAuditSession(req.auditUser, null, true);

		if (auditSession == null || auditSession.getUser() == null) {
			LOG.info("Could not create audit user for passthrough CVM web session");
			return null;
		}

		PssSubject subject = null;
		PssUserOrGroup pssUser = null;

		if (!req.passthroughUser && !req.sysAdmin) {
			LOG.info("No passthrough user mode selected %s", auditSession);
			return null;
		}

		if (req.passthroughUser) {
			try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext();) {
				pssUser = ctxt.db.pssUsers.findUserByNameInitialized(auditSession.getUser().getUserName(), true);

				if (pssUser == null) {
					LOG.info("Could not find PSS user %s for passthrough CVM web session", auditSession.getUser().getUserName());
				}
			}
		}

		if (pssUser == null && req.sysAdmin) {
			subject = PssSubject.ADMIN_USER;
		}

		if (pssUser == null && subject == null) {
			return null;
		}

		logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.LOGIN_CENTRAL_MANAGER_AUTO);
		return CollectionUtil.singletonListOrNull(client.getLogic().getWebServerController().createAuthenticatedSession_getCookieHeader(
				auditSession.getUser(),
				pssUser != null ? new PssLoggedInUser(logic, pssUser, true) : null,
				subject,
				req.urlPrefix));
	}

}
