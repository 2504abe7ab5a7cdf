package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Flow control of video frames sent one by one: a frame is sent when a window slot is free. Once
 * a frame had to be dropped, the following frames are dropped until the next I-frame (they could
 * not be decoded without the dropped one), and while the player does not want every frame only
 * I-frames are sent.
 */
class LiveViewVideoFlowControl extends LiveViewFlowControl {

	private boolean waitForIframe;

	LiveViewVideoFlowControl(int maxWindow, BiConsumer<RtspFrameMeta, ByteBuf> sendFrame, Consumer<RtspFrameMeta> dropFrame) {
		super(maxWindow, sendFrame, dropFrame);
	}

	@Override
	void frameReceived(RtspFrameMeta frameMeta, ByteBuf frame) {
		synchronized (this) {
			if (frameMeta.iframe) {
				waitForIframe = false;
			}
			boolean send = !waitForIframe && (frameMeta.iframe || isFullFrameRate());
			if (send && obtainWindowSlot()) {
				sendFrame.accept(frameMeta, frame);
				return;
			}
			if (isFullFrameRate()) {
				waitForIframe = true;
			}
		}
		dropFrame.accept(frameMeta);
	}
}
