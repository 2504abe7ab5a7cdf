package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import io.netty.buffer.ByteBuf;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Turns the frames of one stream into what the browser player of a live view web socket takes:
 * the frame info sent first, the codec extra data sent next, and the flow control the frames then
 * pass through (which may repackage them before sending).
 */
interface LiveViewAdaptor {

	LiveViewPlayerFrameInfoAdto getFrameInfo();

	/** The codec initialisation data the player needs before the first frame, or null for none. */
	ByteBuf getExtraData();

	LiveViewFlowControl createFlowControl(int maxWindow, BiConsumer<RtspFrameMeta, ByteBuf> sendFrame,
			Consumer<RtspFrameMeta> dropFrame, LiveViewAvStream stream);
}
