package com.albenex.pss.util;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Controls access to limited resources (tickets), with parameters for the maximum number of waiting requests and timeout
 * while waiting for a free ticket.
 */
public class AccessThrottle {
	/**
	 * The queue limit is checked before the count is incremented and the two steps are not atomic,
	 * so concurrent callers can push the queue slightly past this value.
	 */
	private int maxQueueLength;
	private int accessTimeoutMs;
	private Semaphore semaphore;
	private AtomicInteger queueLength;

	/** Creates an access throttle.
	 *
	 * @param maxTickets max number of concurrently running requests
	 * @param accessTimeoutMs time to wait for an available ticket
	 * @param maxQueueLen max number of requests waiting for an available ticket
	 */
	public AccessThrottle(int maxTickets, int accessTimeoutMs, int maxQueueLen) {
		this.semaphore = new Semaphore(maxTickets);
		this.queueLength = new AtomicInteger();
		this.accessTimeoutMs = accessTimeoutMs;
		this.maxQueueLength = maxQueueLen;
	}

	/** Returns a new throttle ticket.
	 * @return a new thread throttle ticket
	 */
	public ThrottleTicket getThrottleTicket() {
		return new ThrottleTicket();
	}

	/**
	 * Intended for try-with-resources: close() undoes whatever acquire() did, whether or not
	 * acquire succeeded.
	 */
	public class ThrottleTicket implements AutoCloseable {

		private boolean increment;
		private boolean ticketAcquired;

		/** Tries to acquire a ticket, waiting up to 'accessTimeoutMs' for one to become available.
		 *
		 * @return true if a ticket was successfully acquired
		 * @throws InterruptedException if interrupted instead of successfully obtaining a ticket
		 */
		public boolean acquire() throws InterruptedException {
			// Refuses once maxQueueLength callers are queued; e.g. a limit of 0 admits no waiter.
			if(queueLength.get() >= maxQueueLength)
				return false;
			queueLength.incrementAndGet();
			// Recorded so close() decrements only if the wait below ends in an exception.
			increment = true;
			ticketAcquired = semaphore.tryAcquire(accessTimeoutMs, TimeUnit.MILLISECONDS);
			// The wait is over, so the queue counts only callers still waiting, not running holders.
			queueLength.decrementAndGet();
			increment = false;
			return ticketAcquired;
		}

		@Override
		public void close() {
			if(increment)
				queueLength.decrementAndGet();
			// Releasing only on success keeps the permit count from rising above maxTickets.
			if(ticketAcquired)
				semaphore.release();
		}
	}

	/**
	 * Counts only tickets waiting for a permit, not those that hold one.
	 */
	protected int getQueueSize() {
		return queueLength.get();
	}
}
