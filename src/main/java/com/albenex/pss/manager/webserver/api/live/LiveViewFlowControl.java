package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Flow control between a live stream and the browser player of one web socket: at most maxWindow
 * messages are in flight, and the player's "ack" message frees slots (ack is the number of
 * messages the player has taken since its previous ack). A frame that cannot be sent
 * is dropped (its meta released through dropFrame). While the player does not want every frame
 * (setFullFrameRate(false)), a subclass may send fewer.
 */
public abstract class LiveViewFlowControl {

	/**
	 * Where a stream's timing stopped, so that the next stream of the same player continues from
	 * there: the last received and the next sent timestamp (90 kHz ticks).
	 */
	public static final class Timestamps {
		public final long lastRxTimestamp;
		public final long nextTxTimestamp;

		public Timestamps(long lastRxTimestamp, long nextTxTimestamp) {
			this.lastRxTimestamp = lastRxTimestamp;
			this.nextTxTimestamp = nextTxTimestamp;
		}
	}

	protected final int maxWindow;
	protected final BiConsumer<RtspFrameMeta, ByteBuf> sendFrame;
	protected final Consumer<RtspFrameMeta> dropFrame;
	private int inFlight;
	private volatile boolean fullFrameRate = true;

	protected LiveViewFlowControl(int maxWindow, BiConsumer<RtspFrameMeta, ByteBuf> sendFrame, Consumer<RtspFrameMeta> dropFrame) {
		this.maxWindow = Math.max(1, maxWindow);
		this.sendFrame = sendFrame;
		this.dropFrame = dropFrame;
	}

	/** A frame from the stream: send it, queue it or drop it. */
	abstract void frameReceived(RtspFrameMeta frameMeta, ByteBuf frame);

	/** The player acknowledged ack messages: their window slots are free again. */
	void ack(int ack) {
		synchronized (this) {
			inFlight = Math.max(0, inFlight - Math.max(0, ack));
		}
	}

	/** Takes a window slot for a message about to be sent; false when the window is full. */
	protected boolean obtainWindowSlot() {
		synchronized (this) {
			if (inFlight >= maxWindow) {
				return false;
			}
			inFlight++;
			return true;
		}
	}

	void setFullFrameRate(boolean fullFrameRate) {
		this.fullFrameRate = fullFrameRate;
	}

	protected boolean isFullFrameRate() {
		return fullFrameRate;
	}

	/** Where the timing stopped, for a stream that continues it (MSE); null when not kept. */
	public Timestamps getLastTimestamps() {
		return null;
	}

	/** Drops whatever is still queued. */
	public void close() {
	}
}
