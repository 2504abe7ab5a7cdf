package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * JPEG video: every frame is a whole image, sent as it comes; there is no extra data.
 */
class LiveViewJpegAdaptor extends LiveViewVideoAdaptor implements LiveViewAdaptor {

	private final RtspVideoStreamMetadata videoMeta;

	LiveViewJpegAdaptor(RtspVideoStreamMetadata videoMeta) {
		this.videoMeta = videoMeta;
	}

	@Override
	public LiveViewPlayerFrameInfoAdto getFrameInfo() {
		LiveViewPlayerFrameInfoAdto frameInfo = getFrameInfo(videoMeta);
		frameInfo.codec = LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec.JPEG;
		return frameInfo;
	}

	@Override
	public ByteBuf getExtraData() {
		return null;
	}

	@Override
	public LiveViewFlowControl createFlowControl(int maxWindow, BiConsumer<RtspFrameMeta, ByteBuf> sendFrame,
			Consumer<RtspFrameMeta> dropFrame, LiveViewAvStream stream) {
		// Every JPEG frame can be shown on its own, so each counts as an I-frame to the flow control.
		return new LiveViewVideoFlowControl(maxWindow,
				sendFrame, dropFrame) {
			@Override
			void frameReceived(RtspFrameMeta frameMeta, ByteBuf frame) {
				if (obtainWindowSlot()) {
					sendFrame.accept(frameMeta, frame);
				} else {
					dropFrame.accept(frameMeta);
				}
			}
		};
	}
}
