package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import java.awt.Dimension;

/**
 * Base of the video adaptors: fills the frame size of the frame info.
 */
abstract class LiveViewVideoAdaptor {

	protected LiveViewPlayerFrameInfoAdto getFrameInfo(RtspVideoStreamMetadata videoMeta) {
		LiveViewPlayerFrameInfoAdto frameInfo = new LiveViewPlayerFrameInfoAdto();
		if (videoMeta != null) {
			Dimension size = videoMeta.getSafeFrameSize();
			if (size != null) {
				frameInfo.width = size.width;
				frameInfo.height = size.height;
			}
		}
		return frameInfo;
	}
}
