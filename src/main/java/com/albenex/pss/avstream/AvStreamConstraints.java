package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Util;

import java.awt.Dimension;

/** Defines constraints on an audio/video stream.   Used to define what the source stream should output and what the viewer should receive (and therefore if transcoding is required). **/
public class AvStreamConstraints {

	/**
	 * Frames no larger than this in either direction are treated as live-viewable whatever the
	 * H264 level.
	 */
	public static final int MAX_LIVEVIEW_DIMENSION = 640;

	public enum Transcode {NEVER, IFREQUIRED, ALWAYS};

	// Source stream should output:
	public boolean wantFrames = true;			// Otherwise just the meta information.
	public boolean wantAudio = true;
	public boolean wantVideo = true;
	public Transcode vtranscode = Transcode.IFREQUIRED;
	public Transcode atranscode = Transcode.IFREQUIRED;

	// One of:
	public boolean videoLiveViewable;	 	// Video must be suitable for live viewing.
	public Codec videoCodec;			    // or a particular video codec.
	public Codec audioCodec;    		    // if null then any audio codec is acceptable.

	public boolean bluescreen = true;
	public boolean correctRotation;		// Require an untransformed image.
	public Integer audioChannels;		// 1=mono, 2=stereo.
	public Integer audioSampleRate;		// Samples/sec.
	public Integer h264Profile;			// Maximum acceptable H264 profile.
	public Integer h264Level;			// Maximum acceptable H264 level.
	public Double maxGain;

	@Override public AvStreamConstraints clone() {
		AvStreamConstraints c = new AvStreamConstraints();
		c.wantFrames = wantFrames;
		c.wantAudio = wantAudio;
		c.wantVideo = wantVideo;
		c.vtranscode = vtranscode;
		c.atranscode = atranscode;
		c.videoLiveViewable = videoLiveViewable;
		c.videoCodec = videoCodec;
		c.audioCodec = audioCodec;
		c.bluescreen = bluescreen;
		c.audioChannels = audioChannels;
		c.correctRotation = correctRotation;
		c.audioSampleRate = audioSampleRate;
		c.h264Profile = h264Profile;
		c.h264Level = h264Level;
		c.maxGain = maxGain;
		return c;
	}

	/** Check whether an AvStream with the given attributes should be transcoded. */
	public boolean shouldTranscodeVideo(VideoStreamMetadata videoMeta, AvStreamMetadata streamMeta) {
		// NEVER and ALWAYS decide outright; only IFREQUIRED looks at the metadata.
		switch (vtranscode) {
			case NEVER: return false;
			case ALWAYS: return true;
		}

		return !isVideoAcceptable(videoMeta, streamMeta);
	}

	/** Checks whether an AvStream with the given attributes meets this constraint. */
	public boolean isVideoAcceptable(VideoStreamMetadata videoMeta, AvStreamMetadata streamMeta) {
		// Compared by reference, so only the IDENT instance counts as untransformed.
		if (correctRotation && streamMeta.transform != SimpleTransformMatrix.IDENT)
			return false;

		if (videoLiveViewable) {
			// Live viewing accepts only codec db values 2 and 12; any other codec is rejected
			// outright.
			switch (videoMeta.codec.dbValue()) {
				case 2:
					// H264: check profile and level against the limits.
					boolean acceptableLevel = true;
					boolean acceptableProfile = true;
					H264ExtraData ed = H264ExtraData.fromCodecExtraData(videoMeta.codecData);
					if (ed != null && ed.hasSpsAndPps()) {
						if (h264Profile != null)
							acceptableProfile = h264Profile >= ed.getProfile();
						if (h264Level != null)
							acceptableLevel = h264Level >= ed.getLevel();
					}

					// In theory, even if the profile & level are higher, if the frame dimensions are small we should be ok.   So have a test for frame dimensions.
					Dimension d = videoMeta.getSafeFrameSize();
					// Either the level fits or the frame is small, e.g. 640x480 passes regardless
					// of level but 1280x720 needs a level within limit.
					acceptableLevel |= d.width <= MAX_LIVEVIEW_DIMENSION && d.height <= MAX_LIVEVIEW_DIMENSION;

					return acceptableProfile && acceptableLevel;
				// Codec 12 falls through to the videoCodec check below.
				case 12:
					break;
				default:
					return false;
			}
		}

		// A null videoCodec accepts any codec that got this far.
		return videoCodec == null || videoMeta.codec == videoCodec;
	}

	/** Check whether an AvStream with the given attributes should be transcoded. */
	public boolean shouldTranscodeAudio(AudioStreamMetadata audioMeta) {
		switch (atranscode) {
			case NEVER: return false;
			case ALWAYS: return true;
		}

		return !isAudioAcceptable(audioMeta);
	}

	public boolean isAudioAcceptable(AudioStreamMetadata audioMeta) {
		if (audioCodec != null && audioMeta.codec != audioCodec)
			return false;

		// Integer compared with an int field is unboxed, so this is a value comparison.
		if (audioChannels != null && audioMeta.channels != audioChannels)
			return false;

		if (audioSampleRate != null && audioMeta.sampleRate != audioSampleRate)
			return false;

		// Null-aware equality, so a null source gain never matches a non-null limit.
		if (maxGain != null && !ObjectUtil.areEqual(audioMeta.maxGain, maxGain))
			return false;

		return true;
	}

	/** Returns "4live", the target codec name, or an unknown-transcode placeholder. */
	public String getTranscodeStreamDescription(boolean video) {
		if (video) {
			if (videoLiveViewable)
				return "4live";
			if (videoCodec != null)
				return videoCodec.toString();
			return "?unknown video transcode?";
		} else {
			if (audioCodec != null)
				return audioCodec.toString();
			return "?unknown audio transcode?";
		}
	}

	/** Overrides Object.toString */
	@Override public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("[");

		if (wantAudio)
			sb.append("a");
		if (wantVideo)
			sb.append("v");
		if (!wantFrames)
			sb.append(" meta");

		// Separate audio and video tags are shown only when both are wanted and their modes
		// differ; IFREQUIRED adds no tag.
		if (atranscode != vtranscode && wantAudio && wantVideo) {
			switch (vtranscode) {
				case NEVER:     sb.append(" vraw"); break;
				case ALWAYS:    sb.append(" vxcode"); break;
			}
			switch (atranscode) {
				case NEVER:     sb.append(" araw"); break;
				case ALWAYS:    sb.append(" axcode"); break;
			}
		} else {
			// Audio-only constraints show the audio mode, otherwise the video mode.
			switch (wantVideo ? vtranscode : atranscode) {
				case NEVER:     sb.append(" raw"); break;
				case ALWAYS:    sb.append(" xcode"); break;
			}
		}

		if (videoLiveViewable)
			sb.append(" for live");
		else if (videoCodec != null)
			sb.append(" " + videoCodec);
		if (audioCodec != null)
			sb.append(" " + audioCodec);
		if (audioChannels != null) {
			if (audioChannels == 1)
				sb.append(" mono");
			else if (audioChannels == 2)
				sb.append(" stereo");
			else
				sb.append(" channels: " + audioChannels);
		}
		if (!bluescreen)
			sb.append(" no-bs");
		if (correctRotation)
			sb.append(" righted");
		if (h264Profile != null)
			sb.append(" h264-profile(" + H264Util.profileToString(h264Profile, 0) + ")");
		if (h264Level != null)
			sb.append(" h264-level(" + H264Util.levelToString(h264Level, 0) + ")");
		if (maxGain != null)
			sb.append(" max-gain(").append(maxGain).append(")");

		sb.append("]");
		return sb.toString();
	}
}
