/*
 * Builds a StaticImageAvStream that pairs one JPEG image, read from the classpath, with the silent
 * u-law fragment BIG_SILENT_ULAW at a 250 ms frame interval. The static loader runs before the
 * superclass constructor and parses the JPEG only to learn its width and height for the video
 * metadata.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.manager.logic.device.stream.LiveStreamManager;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.jpeg.BasicJpegMetadata;
import com.albenex.pss.util.jpeg.JpegParser;
import com.google.common.io.Resources;

import java.awt.Dimension;
import java.util.concurrent.ScheduledExecutorService;

public class AudioOnlyImagePlaceholderAvStream extends StaticImageAvStream {

	private static final String PLACEHOLDER_IMAGE = "missing-thumbnail-speaker-icon.jpg";
	/**
	 * 250 ms between frames gives 4 frames per second.
	 */
	private static final int FRAME_INTERVAL_MS = 250;

	public AudioOnlyImagePlaceholderAvStream(ScheduledExecutorService executor, CodecManager codecManager, String name) throws Exception {
		super(executor, codecManager, name + "-audio-only-placeholder", loadPlaceholderImage(), AudioFragmentWithMetadata.BIG_SILENT_ULAW, null, FRAME_INTERVAL_MS, new AvStreamMetadata(false, SimpleTransformMatrix.IDENT));
	}

	private static StaticImageWithMetadata loadPlaceholderImage() throws Exception {
		// Resolved relative to LiveStreamManager's package; Guava throws IllegalArgumentException
		// if the resource is absent, which fails the constructor.
		byte[] jpeg = Resources.asByteSource(Resources.getResource(LiveStreamManager.class, PLACEHOLDER_IMAGE)).read();

		BasicJpegMetadata jpegMeta = new BasicJpegMetadata();
		JpegParser jpegParser = new JpegParser(jpegMeta, null);
		// Fills jpegMeta, whose width and height size the frame dimension below.
		jpegParser.parse(jpeg);

		VideoStreamMetadata videoMeta = new VideoStreamMetadata(Codec.JPEG, new Dimension(jpegMeta.getWidth(), jpegMeta.getHeight()), null, 1.0, null);
		return new StaticImageWithMetadata(videoMeta, jpeg);
	}
}
