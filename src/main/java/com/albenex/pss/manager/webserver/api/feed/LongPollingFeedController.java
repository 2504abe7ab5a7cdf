/*
 * Serves a feed to clients that poll with suspended servlet requests. getEventsAsync parks at most
 * one async request per feed, triggerEvent wakes it through AsyncContext.start, and respondNow
 * builds the event set, writes it as JSON and completes the request. The parked request, its
 * response, the waiting flag and the expiry time are shared state guarded by the controller's
 * monitor, while buildEventMutex serialises event building. Each delivered event is kept in
 * lastEventSet, so a client that re-polls with the same id gets it again. A feed with no parked
 * request is closed with 410 once expiryTime passes.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.util.Log;

import jakarta.servlet.AsyncContext;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class LongPollingFeedController extends FeedController {
	/**
	 * Status written to a parked request when the same feed receives a newer poll.
	 */
	private static final int HTTP_TOO_MANY_REQUESTS = 429;

	/**
	 * Lifetime granted at creation and after each delivered or replayed event; an idle feed is
	 * closed once it has passed.
	 */
	private static final int FEED_TIMEOUT_MS = 15000;

	private static final Log LOG = Log.makeLog();
	public static final String CACHE_CONTROL_VALUE = "max-age=0, no-cache, no-store";
	private int minEventTimeMs;
	private int maxEventTimeMs;
	/**
	 * The one suspended poll waiting for an event; null when no client is parked.
	 */
	private AsyncContext outstandingEventRequest;
	private HttpServletResponse outstandingEventResponse;
	/**
	 * True while the parked request waits for a trigger rather than for its short minimum delay;
	 * triggerEvent only dispatches a response when this is set.
	 */
	private boolean waitingForEvent;
	/**
	 * Set by triggerEvent and cleared when respondNow builds an event, so repeated triggers before
	 * delivery collapse into one.
	 */
	protected boolean nextEventTriggered;
	protected final Object buildEventMutex = new Object();
	/**
	 * Last event built, replayed when the client re-polls with its id; reset to null when the
	 * client asks for the next id.
	 */
	protected FeedEventSetAdto<FeedEventAdto> lastEventSet;
	private long expiryTime;

	LongPollingFeedController(Logic logic, String feedId, int minEventTimeMs, int maxEventTimeMs) {
		super(logic, feedId);
		// Clamped so the minimum is at least 1 ms and the maximum is never below it, e.g. 0 and 0
		// give 1 and 1, and 500 and 200 give 500 and 500.
		this.minEventTimeMs = Math.max(1, minEventTimeMs);
		this.maxEventTimeMs = Math.max(this.minEventTimeMs, maxEventTimeMs);
		expiryTime = System.currentTimeMillis() + FEED_TIMEOUT_MS;
	}

	@Override
	synchronized public void extend(long feedExtensionTimeMs) {
		// Only lengthens the lifetime: an extension shorter than the time already left leaves
		// expiryTime unchanged.
		expiryTime = Math.max(expiryTime, System.currentTimeMillis() + feedExtensionTimeMs);
	}

	@Override
	synchronized public void close(String reason, int status) {
		super.close(reason, status);

		// The parked client gets the close status as a plain-text error; the field is cleared in
		// finally even if writing throws, and that exception is dropped.
		if (outstandingEventRequest != null) {
			try {
				sendError(outstandingEventRequest, outstandingEventResponse, "feed closed", status);
			} catch (Throwable e) {
				return;
			} finally {
				outstandingEventRequest = null;
			}
		}
	}

	@Override
	synchronized public void triggerEvent() {
		// Ignored when a trigger is already pending or the feed has expired; isExpired may itself
		// close the feed here.
		if (!nextEventTriggered && !isExpired()) {
			if (OsUtil.RUNNING_IN_JUNIT) {
				LOG.info("triggerEvent() A");
			}

			nextEventTriggered = true;
			if (outstandingEventRequest != null) {
				// if we're not waiting for an event then we're generating one
				// and we should wait for it to finish
				if (waitingForEvent) {
					if (OsUtil.RUNNING_IN_JUNIT) {
						LOG.info("triggerEvent() B");
					}

					// Cleared under the lock before dispatch so this request is handed to a
					// responder only once.
					waitingForEvent = false;
					// Captured so the responder checks against this exact request; respondNow
					// returns at once if it has been replaced meanwhile.
					AsyncContext triggeredAsyncContext = outstandingEventRequest;

					outstandingEventRequest.start(new Runnable() {
						@Override
						public void run() {
							try {
								if (OsUtil.RUNNING_IN_JUNIT) {
									LOG.info("triggerEvent() C");
								}

								respondNow(triggeredAsyncContext, false);
							} catch (IOException e) {
								if (OsUtil.RUNNING_IN_JUNIT)
									LOG.error(e, "triggerEvent() respondNow failed");
								try {
									triggeredAsyncContext.complete();
								} catch (Throwable e1) {
								}
							}
						}
					});
				}
			}
		}
	}

	@Override
	synchronized public boolean isExpired() {
		// A feed with a parked request never expires here; only idle feeds past expiryTime are
		// closed with 410 Gone.
		if (!closed && outstandingEventRequest == null) {
			long now = System.currentTimeMillis();
			if (now > expiryTime) {
				close("feed expired", HttpServletResponse.SC_GONE);
			}
		}

		return closed;
	}

	synchronized public void asyncRequestCompleted(AsyncContext continuation) {
		// State is cleared only when the completed context is still the parked one, so a late
		// completion of a replaced request leaves the newer one intact.
		if (outstandingEventRequest == continuation) {
			LOG.info("%s.asyncRequestCompleted()", feedId);

			outstandingEventRequest = null;
			outstandingEventResponse = null;
			waitingForEvent = false;
		}
	}

	/**
	 * Locks buildEventMutex, then this; the monitor is released while constructFeedEventData runs,
	 * so triggers and polls are not blocked, and the request is checked again before sending. The
	 * timeout flag only changes the log text.
	 */
	public void respondNow(AsyncContext async, boolean timeout) throws IOException {
		try {
			synchronized (buildEventMutex) {
				FeedEventSetAdto<FeedEventAdto> eventSet;
				List<FeedSubscription> subscriptions;

				synchronized (this) {
					if (async != outstandingEventRequest) {
						return;
					}

					if (OsUtil.RUNNING_IN_JUNIT) {
						LOG.info("%s.respondNow(%s) - sending event %d", feedId, timeout ? "timeout" : "triggered", nextEventId);
					} else {
						LOG.trace("%s.respondNow(%s) - sending event %d", feedId, timeout ? "timeout" : "triggered", nextEventId);
					}

					eventSet = createFeedEvent();
					nextEventTriggered = false;
					// Copied so construction can iterate the subscriptions without holding the
					// controller lock.
					subscriptions = new ArrayList<FeedSubscription>(this.subscriptions);
				}

				constructFeedEventData(subscriptions, eventSet);

				synchronized (this) {
					lastEventSet = eventSet;

					// If the request was replaced or closed while data was built, the event is
					// still stored for replay but nothing is sent here.
					if (outstandingEventRequest == async) {
						outstandingEventRequest = null;
						sendResponse(async, outstandingEventResponse, lastEventSet);
						outstandingEventResponse = null;

						expiryTime = System.currentTimeMillis() + FEED_TIMEOUT_MS;
					}
				}
			}
		} catch (Throwable t) {
			LOG.error(t, "error sending feed event");
		}
	}

	/**
	 * A repeat of the last delivered id is answered at once from lastEventSet; any other id except
	 * nextEventId gets 410; otherwise the request is parked, and an earlier parked one is answered
	 * with 429.
	 */
	synchronized public void getEventsAsync(AsyncContext async, long sessionTimeoutMs, HttpServletResponse resp, int eventId) throws IOException {
		if (lastEventSet != null && lastEventSet.id == eventId) {
			LOG.info("%s.getEventsAsync() - returning previous event %d", feedId, eventId);

			expiryTime = System.currentTimeMillis() + FEED_TIMEOUT_MS;
			sendResponse(async, resp, lastEventSet);
			return;
		}

		if (eventId != nextEventId) {
			sendError(async, resp, "Wrong event id (expected " + nextEventId + ")", HttpServletResponse.SC_GONE);
			return;
		}

		// The client has moved past the last event, so it no longer needs replaying.
		lastEventSet = null;
		if (outstandingEventRequest != null) {
			sendError(outstandingEventRequest, outstandingEventResponse, "New request received", HTTP_TOO_MANY_REQUESTS);
		}

		outstandingEventRequest = async;
		outstandingEventResponse = resp;
		// With a trigger already pending, the request waits only minEventTimeMs, else up to
		// maxEventTimeMs; e.g. with 100 and 15000, a poll arriving after a trigger is suspended
		// for 100 ms.
		waitingForEvent = !nextEventTriggered;
		long timeoutMs = (waitingForEvent ? maxEventTimeMs : minEventTimeMs);
		LOG.trace("%s.getEventsAsync() - suspend for %dms", feedId, timeoutMs);
		async.setTimeout(timeoutMs);
	}

	/**
	 * Writes the status and message as plain text and completes the async context in finally, so
	 * the request ends even when the write throws; the write exception still propagates.
	 */
	protected void sendError(AsyncContext async, HttpServletResponse response, String message, int status) throws IOException {
		try {
			response.setStatus(status);
			response.setContentType("text/plain");
			response.setHeader("Cache-Control", CACHE_CONTROL_VALUE);

			try (PrintWriter writer = response.getWriter()) {
				writer.println(message);
			}
		} finally {
			try {
				async.complete();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * Serialises the event set as JSON with status 200, then completes the context in finally; the
	 * no-cache header stops a poll result from being reused.
	 */
	protected void sendResponse(AsyncContext async, HttpServletResponse response, FeedEventSetAdto<FeedEventAdto> eventSet) throws IOException {
		try {
			response.setStatus(HttpServletResponse.SC_OK);
			response.setContentType("application/json");
			response.setHeader("Cache-Control", CACHE_CONTROL_VALUE);

			try (PrintWriter writer = response.getWriter()) {
				MetadataGsonBuilder.createWebApiGson(false).toJson(eventSet, writer);
			}
		} finally {
			try {
				async.complete();
			} catch (Throwable e) {
			}
		}
	}
}
