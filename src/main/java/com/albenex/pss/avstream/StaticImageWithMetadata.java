package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.jpeg.BasicJpegMetadata;
import com.albenex.pss.util.jpeg.JpegParser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;

import java.awt.Dimension;

/**
 * A JPEG image with the video metadata that describes it as a one-frame video stream.
 */
public class StaticImageWithMetadata {

	public final VideoStreamMetadata videoMeta;
	public final byte[] jpeg;

	public StaticImageWithMetadata(VideoStreamMetadata videoMeta, byte[] jpeg) {
		this.videoMeta = videoMeta;
		this.jpeg = jpeg;
	}

	/**
	 * Video metadata for a stream of JPEG frames like this one: the frame size read from the
	 * image, with the given display aspect ratio (null for square pixels) and an unknown frame
	 * rate. An image that cannot be parsed gives IllegalArgumentException.
	 */
	public static VideoStreamMetadata getMetadataForJpeg(byte[] jpeg, VideoDar dar) {
		BasicJpegMetadata jpegMeta = new BasicJpegMetadata();
		try {
			new JpegParser(jpegMeta, null).parse(jpeg);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read JPEG: " + e.getMessage(), e);
		}
		return new VideoStreamMetadata(Codec.JPEG, new Dimension(jpegMeta.getWidth(), jpegMeta.getHeight()), dar, 0.0, null);
	}

	/**
	 * As getMetadataForJpeg(byte[], VideoDar), reading the buffer without moving its indexes.
	 */
	public static VideoStreamMetadata getMetadataForJpeg(ByteBuf jpeg, VideoDar dar) {
		return getMetadataForJpeg(ByteBufUtil.getBytes(jpeg), dar);
	}
}
