package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * H.264 video for a player that decodes access units itself: the codec data (parameter sets) is
 * the extra data, and each frame is sent as it comes.
 */
class LiveViewH264Adaptor extends LiveViewVideoAdaptor implements LiveViewAdaptor {

	private final RtspVideoStreamMetadata videoMeta;

	LiveViewH264Adaptor(RtspVideoStreamMetadata videoMeta) {
		this.videoMeta = videoMeta;
	}

	@Override
	public LiveViewPlayerFrameInfoAdto getFrameInfo() {
		LiveViewPlayerFrameInfoAdto frameInfo = getFrameInfo(videoMeta);
		frameInfo.codec = LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec.H264;
		return frameInfo;
	}

	@Override
	public ByteBuf getExtraData() {
		return videoMeta.codecData == null || videoMeta.codecData.length == 0 ? null : Unpooled.copiedBuffer(videoMeta.codecData);
	}

	@Override
	public LiveViewFlowControl createFlowControl(int maxWindow, BiConsumer<RtspFrameMeta, ByteBuf> sendFrame,
			Consumer<RtspFrameMeta> dropFrame, LiveViewAvStream stream) {
		return new LiveViewVideoFlowControl(maxWindow, sendFrame, dropFrame);
	}
}
