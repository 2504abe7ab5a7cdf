package com.albenex.pss.avstream;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

/**
 * A stream offered for live view, with the limits the live view player applies to it.
 */
public interface LiveViewAvStream extends AvStream {

	/**
	 * The stream this live view stream is taken from.
	 */
	AvStream getSrc();

	int getMaxFps();

	int getMaxThumbnailFps();

	boolean getIframeOnlyThumbnails();

	boolean shouldHflip(RtspVideoStreamMetadata meta);
}
