package com.albenex.pss.avstream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import io.netty.buffer.ByteBuf;

import java.time.Instant;

/**
 * Receives a live audio/video stream. The order of calls is: streamStarting (with the metadata of
 * the wanted streams, null for a stream not wanted or not present), then optionally streamStarted
 * once timestamps are based, then frames, then streamStopped; after that a new streamStarting may
 * follow. AvStreamReceiverWrapper enforces this order for sources.
 */
public interface AvStreamReceiver {

	void streamStarting(RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta);

	/**
	 * Frame timestamps from now on are relative to the stream epoch.
	 */
	default void streamStarted(Instant streamEpoch) {
	}

	/**
	 * The receiver must call frameMeta.release() once it has finished with the frame data.
	 */
	void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame);

	void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf frame);

	/**
	 * @param error null for a normal end
	 */
	void streamStopped(String error);
}
