package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;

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

	/** What an audio-only live view takes: the audio, as AAC, without video. */
	AvStreamConstraints AUDIO_STREAM_CONSTRAINTS = audioStreamConstraints();

	private static AvStreamConstraints audioStreamConstraints() {
		AvStreamConstraints c = new AvStreamConstraints();
		c.wantVideo = false;
		c.audioCodec = Codec.AAC;
		return c;
	}

	/**
	 * What a video live view takes: live-viewable H264 without audio, no higher in profile and
	 * level than the player's RFC 6381 codec string ("avc1.PPCCLL", hex) allows; without a readable
	 * string, any live-viewable video.
	 */
	static AvStreamConstraints constraintsForVideo(String clientCodecString) {
		AvStreamConstraints c = new AvStreamConstraints();
		c.wantAudio = false;
		c.videoLiveViewable = true;
		if (clientCodecString != null && clientCodecString.regionMatches(true, 0, "avc1.", 0, 5) && clientCodecString.length() >= 11) {
			try {
				c.h264Profile = Integer.parseInt(clientCodecString.substring(5, 7), 16);
				c.h264Level = Integer.parseInt(clientCodecString.substring(9, 11), 16);
			} catch (NumberFormatException e) {
				c.h264Profile = null;
				c.h264Level = null;
			}
		}
		return c;
	}
}
