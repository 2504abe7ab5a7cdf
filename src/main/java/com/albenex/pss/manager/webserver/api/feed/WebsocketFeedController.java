/*
 * Delivers a feed over one Jetty WebSocket. When the socket opens, the listener sends the
 * feed-setup response; after that each trigger builds an event set on the web server's thread
 * pool, sends it as JSON, and waits for the client to acknowledge it before building the next.
 * SocketState tracks that handshake, and its EVENT_ states record a trigger that arrived
 * mid-cycle, so one follow-up event is sent. Outbound text goes through a queue with one send in
 * flight, each success starting the next. Client messages also carry activity times, keep-alives
 * and mgroup requests, and an expired visit gets SESSION_EXPIRED instead.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.MediaSource;
import com.albenex.pss.manager.webserver.api.dto.CreateFeedResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpSession;

import java.io.EOFException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.server.JettyServletUtil;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.exceptions.CloseException;
import org.eclipse.jetty.websocket.api.exceptions.WebSocketTimeoutException;

public class WebsocketFeedController extends FeedController {
	private static final Gson GSON = MetadataGsonBuilder.createWebApiGson(false);
	private static final Log LOG = Log.makeLog();

	/**
	 * Normal cycle is IDLE, GENERATING_EVENT, AWAITING_ACK, then IDLE again; a trigger during
	 * generation or while awaiting an ack moves to the EVENT_ variant, which sends another event
	 * as soon as the ack arrives.
	 */
	private enum SocketState {
		IDLE,
		GENERATING_EVENT,
		AWAITING_ACK,
		EVENT_AWAITING_ACK,
		EVENT_GENERATING_EVENT
	}

	/**
	 * Written as the type field of each outbound JSON message.
	 */
	private enum MessageType {
		CREATE_RESPONSE,
		EVENT_DATA,
		SESSION_EXPIRED,
		KEEP_ALIVE
	}

	private Session wsSession;
	private SocketState state = SocketState.IDLE;
	private PssVisit visit;
	private Executor executor;
	private HttpSession session;
	private WsListener wsListener = new WsListener();
	private final boolean addServerStateSub;
	/**
	 * Serialised texts waiting to be sent; guarded by sendingMessageMutex together with
	 * sendingMessage, which is true while one send is outstanding.
	 */
	private ArrayDeque<String> outboundMessageQueue = new ArrayDeque<>();
	private boolean sendingMessage = false;
	private final Object sendingMessageMutex = new Object();


	WebsocketFeedController(PssVisit visit, HttpSession session, Logic logic, String feedId, boolean addServerStateSub) {
		super(logic, feedId);
		this.visit = visit;
		this.executor = logic.getWebServerController().getThreadPool();
		this.session = session;
		this.addServerStateSub = addServerStateSub;
	}

	public WsListener getWsListener() {
		return wsListener;
	}

	public static WsUnauthorisedListener getUnauthorisedListener() {
		return new WsUnauthorisedListener();
	}

	private void sendInitMessage() {
		// The setup result is the first message sent on the socket.
		CreateFeedResponseAdto response = setupFeed(addServerStateSub, visit);

		OutboundMessage message = new OutboundMessage(MessageType.CREATE_RESPONSE);
		message.response = response;
		sendJSONObject(message);
	}

	@Override
	public void close(String reason, int status) {
		super.close(reason, status);
		// wsSession is nulled before disconnecting, so sends queued afterwards are dropped.
		shutdownSocket();
	}

	@Override
	public void triggerEvent() {
		// Expiry here follows the visit timeout, so an expired visit stops new events.
		if (isExpired()) {
			return;
		}

		synchronized (this) {
			// Only IDLE starts generation; GENERATING_EVENT and AWAITING_ACK just record that
			// another event is due, and states already holding one ignore further triggers.
			switch (state) {
				case IDLE:
					state = SocketState.GENERATING_EVENT;
					executor.execute(this::sendEvent);
					break;
				case GENERATING_EVENT:
					state = SocketState.EVENT_GENERATING_EVENT;
					break;
				case AWAITING_ACK:
					state = SocketState.EVENT_AWAITING_ACK;
					break;
				default:
					break;
			}
		}
	}

	private void sendEvent() {
		try {
			FeedEventSetAdto<FeedEventAdto> eventSet;
			List<FeedSubscription> subscriptions;

			// Event creation and the subscription copy run under the lock, but data construction
			// runs outside it, so triggers and acks are not blocked meanwhile.
			synchronized (this) {
				eventSet = createFeedEvent();
				subscriptions = new ArrayList<FeedSubscription>(this.subscriptions);
			}

			constructFeedEventData(subscriptions, eventSet);

			synchronized (this) {
				LOG.trace("Feed %s: Sending event %d", feedId, eventSet.id);

				OutboundMessage message = new OutboundMessage(MessageType.EVENT_DATA);
				message.eventData = eventSet;
				sendJSONObject(message);

				// Sending only queues the text; the state then waits for the client's ack, not for
				// the write to finish.
				switch (state) {
					case GENERATING_EVENT:
						state = SocketState.AWAITING_ACK;
						break;
					case EVENT_GENERATING_EVENT:
						state = SocketState.EVENT_AWAITING_ACK;
						break;
					default:
						LOG.error("Invalid state while generating event: %s", state);
						break;
				}
			}
		} catch (Throwable t) {
			LOG.error(t, "error sending feed event");
			synchronized (this) {
				// On failure the cycle returns to IDLE so the next trigger can start a new event.
				if (state == SocketState.GENERATING_EVENT || state == SocketState.EVENT_GENERATING_EVENT) {
					state = SocketState.IDLE;
				}
			}
		}
	}

	@Override
	public boolean isExpired() {
		// Feeds without a visit never expire here.
		return visit != null && visit.hasTimedOut();
	}

	private void sendJSONObject(OutboundMessage message) {
		// Messages before the socket opens or after shutdown are discarded.
		if (wsSession == null || message == null) {
			return;
		}

		queueMessage(GSON.toJson(message));
	}

	private void queueMessage(String message) {
		if (closed) {
			return;
		}

		synchronized (sendingMessageMutex) {
			outboundMessageQueue.add(message);
			// With a send in flight the message just waits; the success callback of that send
			// picks it up.
			if (sendingMessage) {
				return;
			}
			sendNextMessage();
		}
	}

	/**
	 * Called holding sendingMessageMutex with a non-empty queue; it marks a send in flight and
	 * hands the write to the executor.
	 */
	private void sendNextMessage() {
		sendingMessage = true;
		String message = outboundMessageQueue.poll();

		executor.execute(() -> {
			// Read once so a concurrent shutdownSocket cannot null the session between the check
			// and the send.
			Session s = wsSession;
			if (!closed && s != null) {
				s.sendText(message, new Callback() {
					@Override
					public void fail(Throwable t) {
						LOG.error("Feed %s: Failed to send message to client. Reason: %s", feedId, t.getMessage());
						// A failed write closes the whole feed with WebSocket status 1002.
						close(t.getMessage(), 1002);
					}

					@Override
					public void succeed() {
						synchronized (sendingMessageMutex) {
							// Clears the in-flight flag and chains the next queued text, so
							// messages go out one at a time in queue order.
							sendingMessage = false;
							if (!outboundMessageQueue.isEmpty()) {
								sendNextMessage();
							}
						}
					}
				});
			}
		});
	}

	private void shutdownSocket() {
		Session s = wsSession;
		wsSession = null;

		if (s != null) {
			try {
				s.disconnect();
			} catch (Throwable e) {
			}
		}
	}

	public class WsListener implements Session.Listener.AutoDemanding {
		@Override
		public void onWebSocketOpen(Session session) {
			// Stored before sending the setup message, because sendJSONObject drops messages while
			// wsSession is null.
			wsSession = session;
			LOG.info("Feed %s: connected", feedId);
			sendInitMessage();
		}

		@Override
		public void onWebSocketText(String ackMessage) {
			if (closed) {
				return;
			}

			// One client message may carry several fields; each one present is handled in turn.
			InboundMessage inboundMessage = GSON.fromJson(ackMessage, InboundMessage.class);

			if (inboundMessage.activeTime != null && visit != null) {
				// The visit is replaced by the returned object, so the expiry check below sees the
				// refreshed activity.
				visit = visit.updateActiveTimestamp(inboundMessage.activeTime);
			}

			if (isExpired()) {
				sendJSONObject(new OutboundMessage(MessageType.SESSION_EXPIRED));
				return;
			}

			// Keeps the HTTP session alive while the socket is in use.
			JettyServletUtil.touchHttpSession(session);

			if (inboundMessage.mgroup != null) {
				processMgroups(inboundMessage.mgroup, MediaSource.getSessionId(session), logic());
			}

			// Any event id counts as an ack; its value is not compared with the event that was
			// sent.
			if (inboundMessage.eventId != null) {
				synchronized (WebsocketFeedController.this) {
					switch (state) {
						case AWAITING_ACK:
							state = SocketState.IDLE;
							break;
						case EVENT_AWAITING_ACK:
							// A trigger arrived while waiting, so the next event is built straight
							// away.
							state = SocketState.GENERATING_EVENT;
							executor.execute(WebsocketFeedController.this::sendEvent);
							break;
						default:
							LOG.error("Unexpected ack in state: %s", state);
							break;
					}
				}
			}

			if (inboundMessage.keepAlive) {
				sendJSONObject(new OutboundMessage(MessageType.KEEP_ALIVE));
			}
		}

		@Override
		public void onWebSocketClose(int statusCode, String reason) {
			LOG.info("Feed %s: web socket close with code %d. Reason: %s", feedId, statusCode, reason);
			close(reason, statusCode);
		}

		@Override
		public void onWebSocketError(Throwable cause) {
			// Only the log level and text depend on the cause; every error then closes the feed
			// with 1002.
			if (cause instanceof EOFException) {
				LOG.info("Feed %s: web socket closed", feedId);
			} else if (cause instanceof CloseException && cause.getCause() != null && cause.getCause() instanceof TimeoutException) {
				LOG.info("Feed %s: web socket timed out", feedId);
			} else if (cause instanceof WebSocketTimeoutException) {
				LOG.info("Feed %s: web socket timed out : %s", feedId, cause.getMessage());
			} else {
				LOG.error(cause, "Feed %s: web socket error", feedId);
			}

			close(cause.getMessage(), 1002);
		}
	}

	/**
	 * Used when no feed can be created: it tells the client its session expired and closes the
	 * socket, and a failed send is only logged.
	 */
	public static class WsUnauthorisedListener implements Session.Listener.AutoDemanding {
		@Override
		public void onWebSocketOpen(Session session) {
			LOG.info("Unauthorised: cannot create feed");
			session.sendText(GSON.toJson(new OutboundMessage(MessageType.SESSION_EXPIRED)), Callback.from(
					() -> {
					},
					throwable -> {
							LOG.error("Feed: Failed to send session expired message to client. Reason: %s", throwable.getMessage());
					}
			));
			session.close();
		}
	}

	/**
	 * Shape of client JSON; fields absent from the text stay null, or false for keepAlive.
	 */
	public static class InboundMessage {
		public Integer eventId;
		public Integer activeTime;
		public String mgroup;
		public boolean keepAlive;
	}

	public static class OutboundMessage {
		public MessageType type;
		public CreateFeedResponseAdto response;
		public FeedEventSetAdto<FeedEventAdto> eventData;

		protected OutboundMessage() {
		}

		public OutboundMessage(MessageType type) {
			this.type = type;
		}
	}
}
