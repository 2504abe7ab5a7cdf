package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

/**
 * The flow control of a web socket's current stream, which changes when the stream restarts. With
 * no flow control set (before the first compatible stream, after close) frames are released
 * straight away.
 */
class LiveViewFlowControlWrapper {

	private LiveViewFlowControl flowControl;
	private boolean fullFrameRate = true;

	synchronized void setFlowControl(LiveViewFlowControl newFlowControl) {
		if (flowControl != null && flowControl != newFlowControl) {
			flowControl.close();
		}
		flowControl = newFlowControl;
		if (flowControl != null) {
			flowControl.setFullFrameRate(fullFrameRate);
		}
	}

	void frameReceived(RtspFrameMeta frameMeta, ByteBuf frame) {
		LiveViewFlowControl current;
		synchronized (this) {
			current = flowControl;
		}
		if (current != null) {
			current.frameReceived(frameMeta, frame);
		} else {
			frameMeta.release();
		}
	}

	synchronized void ack(int ack) {
		if (flowControl != null) {
			flowControl.ack(ack);
		}
	}

	synchronized void setFullFrameRate(boolean fullFrameRate) {
		this.fullFrameRate = fullFrameRate;
		if (flowControl != null) {
			flowControl.setFullFrameRate(fullFrameRate);
		}
	}

	/** The current stream's timestamps, or null when there is none or it keeps none. */
	synchronized LiveViewFlowControl.Timestamps getLastTimestamps() {
		return flowControl == null ? null : flowControl.getLastTimestamps();
	}

	synchronized void close() {
		if (flowControl != null) {
			flowControl.close();
			flowControl = null;
		}
	}
}
