package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Base of the audio adaptors: the frame info carries the sample rate and channels, and the frames
 * pass through audio flow control, refilling once the frames in flight fell to the lower
 * threshold (LiveViewAvSettings.audioLowerThreshold).
 */
abstract class LiveViewAudioAdaptor implements LiveViewAdaptor {

	protected final RtspAudioStreamMetadata audioMeta;
	private int lowerThreshold;

	protected LiveViewAudioAdaptor(RtspAudioStreamMetadata audioMeta) {
		this.audioMeta = audioMeta;
	}

	void setLowerThreshold(int lowerThreshold) {
		this.lowerThreshold = lowerThreshold;
	}

	protected LiveViewPlayerFrameInfoAdto getFrameInfo(LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec codec) {
		LiveViewPlayerFrameInfoAdto frameInfo = new LiveViewPlayerFrameInfoAdto();
		frameInfo.codec = codec;
		frameInfo.sampleRate = audioMeta.sampleRate;
		frameInfo.channels = audioMeta.channels;
		return frameInfo;
	}

	@Override
	public LiveViewFlowControl createFlowControl(int maxWindow, BiConsumer<RtspFrameMeta, ByteBuf> sendFrame,
			Consumer<RtspFrameMeta> dropFrame, LiveViewAvStream stream) {
		return new LiveViewAudioFlowControl(maxWindow, lowerThreshold, (meta, frame) -> sendFrame.accept(meta, convert(frame)),
				dropFrame);
	}

	/** The frame as the player takes it; the default sends it as it is. Takes over the frame's reference. */
	protected ByteBuf convert(ByteBuf frame) {
		return frame;
	}
}
