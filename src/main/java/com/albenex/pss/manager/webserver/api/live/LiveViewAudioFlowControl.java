package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Flow control of audio frames: every frame is independent, so a frame is sent when a window slot
 * is free and dropped otherwise. Once frames had to be dropped, sending starts again only when the
 * frames in flight fell to the lower threshold, so the player's buffer refills in one piece rather
 * than with gaps between single frames.
 */
class LiveViewAudioFlowControl extends LiveViewFlowControl {

	private final int lowerThreshold;
	private int inFlight;
	private boolean refilling;

	LiveViewAudioFlowControl(int maxWindow, int lowerThreshold, BiConsumer<RtspFrameMeta, ByteBuf> sendFrame,
			Consumer<RtspFrameMeta> dropFrame) {
		super(maxWindow, sendFrame, dropFrame);
		this.lowerThreshold = Math.max(0, Math.min(lowerThreshold, this.maxWindow - 1));
	}

	@Override
	void ack(int ack) {
		super.ack(ack);
		synchronized (this) {
			inFlight = Math.max(0, inFlight - Math.max(0, ack));
			if (refilling && inFlight <= lowerThreshold) {
				refilling = false;
			}
		}
	}

	@Override
	void frameReceived(RtspFrameMeta frameMeta, ByteBuf frame) {
		synchronized (this) {
			if (!refilling && obtainWindowSlot()) {
				inFlight++;
				sendFrame.accept(frameMeta, frame);
				return;
			}
			refilling = true;
		}
		dropFrame.accept(frameMeta);
	}
}
