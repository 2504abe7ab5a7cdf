package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * AAC audio: the codec data (audio specific config) is the extra data, and each frame is sent as
 * it comes.
 */
class LiveViewAacAdaptor extends LiveViewAudioAdaptor {

	LiveViewAacAdaptor(RtspAudioStreamMetadata audioMeta) {
		super(audioMeta);
	}

	@Override
	public LiveViewPlayerFrameInfoAdto getFrameInfo() {
		return getFrameInfo(LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec.AAC);
	}

	@Override
	public ByteBuf getExtraData() {
		return audioMeta.codecData == null || audioMeta.codecData.length == 0 ? null : Unpooled.copiedBuffer(audioMeta.codecData);
	}
}
