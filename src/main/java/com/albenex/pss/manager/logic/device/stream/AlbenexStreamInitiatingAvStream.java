/*
 * Extends the passive stream so that, while the stream is wanted, it asks an initiator to have the
 * remote side connect to a registered URL, and tears this down after a period with no demand. A
 * small state machine guarded by mutex records whether a request is outstanding. initiationId tags
 * each request so that callbacks and timers from a superseded one are ignored. connect cancels any
 * pending kill and starts a request when needed, while stopIfRequired arms a kill timer. When that
 * timer fires it releases the stream id, or, if a request is still in flight, defers the kill
 * until the result arrives.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.manager.logic.device.AlbenexStreamInitiator;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.util.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Requests that the CCU initiates a stream to Manager as required.
 * The stream is disconnected if not required.
 */
public class AlbenexStreamInitiatingAvStream extends AlbenexStreamPassiveAvStream {
	private static final Log LOG = Log.makeLog();
	
	private enum InitiateState {
		NOT_INITIATED,
		INITIATING,							// Sent request to CCU
		INITIATING_WILL_KILL,	// Sent request and kill timer expired. When sent connect again also.
		INITIATED,							// Stream has succeeded directly, or after connect request sent successfully, or recently stopped
	}
	
	private static final int STREAM_TIMEOUT_SECS = 10;
	private static final int RETRY_AFTER_FAILURE_SECS = 30;
	private static final int RETRY_AFTER_ABANDONED_SECS = 2;
	private static final int KILL_IDLE_TIME_MS = 1000 * 5;
	
	private AlbenexStreamRegistrationManager streamRegistrationManager;
	private AlbenexStreamInitiator initiator;
	private String streamId;
	private InitiateState initiateState = InitiateState.NOT_INITIATED;
	private ScheduledFuture<?> killStreamTimer;
	/**
	 * Incremented by each new request and by each kill. Callbacks capture the value when the
	 * request is sent and do nothing once it has moved on.
	 */
	private int initiationId;

	/** Create instance 
	 * @param streamRegistrationManager which will be used to create a unique stream id so that
	 * incoming CCU connections can be directed to this stream */
	public AlbenexStreamInitiatingAvStream(ScheduledExecutorService executor, CodecManager codecManager, String source,
			AlbenexStreamRegistrationManager streamRegistrationManager) {
		super(executor, codecManager, source);
		this.streamRegistrationManager = streamRegistrationManager;
	}

	/**
	 * Setting the same initiator again does nothing. A new non-null initiator queues
	 * connectIfRequired on the executor rather than calling it while mutex is held.
	 */
	public void setInitiator(AlbenexStreamInitiator initiator) {
		synchronized (mutex) {
			if (closed)					// Stop dead in this case.
				return;
			if (this.initiator == initiator)
				return;
			this.initiator = initiator;
		
			if (initiator != null)
				executor.execute(this::connectIfRequired);
		}
	}
	
	@Override
	protected void receiveTimeout(int secsElapsed) {
		LOG.info("receiveTimeout");
		super.receiveTimeout(secsElapsed);
	}
	
	@Override
	public void connect() {
		synchronized (mutex) {
			// Renewed demand cancels a pending kill. Nulling the field also makes an already
			// running killTimerExpired do nothing, because it checks this field first.
			if (killStreamTimer != null) {
				killStreamTimer.cancel(false);
				killStreamTimer = null;
			}

			LOG.info("%s: connect %s %s %s", this, initiator != null, initiateState, isStreamAvailable());
			switch (initiateState) {
			case NOT_INITIATED:
				initiateStream();
				break;
			case INITIATED:
				if (!isStreamAvailable())
					initiateStream();
				break;
			// The kill timer fired while the request was pending, but demand is back, so the
			// pending request is kept and not killed.
			case INITIATING_WILL_KILL:
				initiateState = InitiateState.INITIATING;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Called with mutex held. The stream is registered only once, so retries reuse the same id and
	 * URL.
	 */
	private void initiateStream() {
		if (initiator == null)
			return;											// Can't yet
		
		if (streamId == null) {
			streamId = streamRegistrationManager.register(this);
		}
		String url = streamRegistrationManager.getUrlForId(streamId);
		
		initiateState = InitiateState.INITIATING;

		// Example: if a kill raises initiationId from 3 to 4 before the result for request 3
		// arrives, that result and its recheck are dropped.
		int id = ++initiationId;
		initiator.initiateStream(url, STREAM_TIMEOUT_SECS, initiateResult -> {
			synchronized (mutex) {
				if (id != initiationId)
					return;
				
				LOG.info("%s: initiate streaming result: %s %s", this, initiateState, initiateResult);
				// Any other state here means a kill was requested while the request was pending,
				// so the stream is killed now.
				if (initiateState == InitiateState.INITIATING) {
					// Success keeps the 10 s default before the check; a failure waits 30 s and an
					// abandoned request 2 s before it may retry.
					int timeoutSecs = 10;
					switch (initiateResult) {
					case SUCCESS:
						initiateState = InitiateState.INITIATED;
						break;
					case FAILED:
						initiateState = InitiateState.INITIATED;
						timeoutSecs = RETRY_AFTER_FAILURE_SECS;
						break;
					case ABANDONED:
						initiateState = InitiateState.NOT_INITIATED;
						timeoutSecs = RETRY_AFTER_ABANDONED_SECS;
						break;
					}
					
					/* Check whether the streaming request has failed some time later*/
					executor.schedule(() -> {
						synchronized (mutex) {
							if (id != initiationId)
								return;

							if ((initiateState == InitiateState.INITIATED && !isStreamAvailable())
									|| initiateState == InitiateState.NOT_INITIATED) {
								// While a kill timer is pending, no new request is sent. The state
								// is reset so that a later kill or connect starts fresh.
								if (killStreamTimer == null) {
									LOG.info("%s: stream not connected %s - reinitiate", this, initiateState);
									initiateStream();
								} else
									initiateState = InitiateState.NOT_INITIATED;
							}
						}
					}, timeoutSecs, TimeUnit.SECONDS);
				} else
					killInitiatedStream();
			}
		});
	}

	@Override
	public void close() {
		super.close();
		initiator = null;
		stopIfRequired();
	}

	@Override
	protected void stopIfRequired() {
		synchronized (mutex) {
			// Only one kill timer is armed at a time, so repeated calls within the 5 s window do
			// not push the kill back.
			if (killStreamTimer == null)
				killStreamTimer = executor.schedule(this::killTimerExpired, KILL_IDLE_TIME_MS, TimeUnit.MILLISECONDS);
		}
	}
	
	private void killTimerExpired() {
		synchronized (mutex) {
			if (killStreamTimer != null) {		// Flag to cancel this timer
				killStreamTimer = null;
				switch (initiateState) {
				case NOT_INITIATED:
				case INITIATED:
					killInitiatedStream();
					break;
				case INITIATING:
					initiateState = InitiateState.INITIATING_WILL_KILL;
					break;
				}
			}
		}
	}
	
	private void killInitiatedStream() {
		LOG.info("%s: killing stream", this);
		// Raising the id invalidates any outstanding result callback and recheck for the previous
		// request.
		initiationId++;
		initiateState = initiateState.NOT_INITIATED;
		if (streamId != null) {
			streamRegistrationManager.release(streamId);
			streamId = null;
		}
		super.stopIfRequired();
	}
}
