package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * A source that shows one JPEG image, sent again every frame interval while anyone receives it,
 * optionally with a repeated audio fragment (such as silence) so that audio receivers get a
 * stream too. Timestamps are milliseconds from the start for video and samples for audio.
 */
public class StaticImageAvStream extends BaseSourceAvStream {

	private static final int VIDEO_CLOCK = 1000;

	private final StaticImageWithMetadata image;
	private final AudioFragmentWithMetadata audio;
	private final int frameIntervalMs;

	private ScheduledFuture<?> ticker;
	private boolean closed;
	private long startMillis;
	private long audioSamplesSent;

	/**
	 * @param audio the fragment repeated as audio, or null for a video-only stream
	 * @param dar   the display aspect ratio to give the image, or null for the image's own
	 */
	public StaticImageAvStream(ScheduledExecutorService executor, CodecManager codecManager, String name, StaticImageWithMetadata image,
			AudioFragmentWithMetadata audio, VideoDar dar, int frameIntervalMs, AvStreamMetadata streamMeta) {
		super(executor, codecManager, name, new Object());
		this.image = image;
		this.audio = audio;
		this.frameIntervalMs = frameIntervalMs;
		this.dar = dar;
		VideoStreamMetadata vsm = dar != null ? StaticImageWithMetadata.getMetadataForJpeg(image.jpeg, dar) : image.videoMeta;
		this.videoMeta = new RtspVideoStreamMetadata(vsm, VIDEO_CLOCK, null);
		this.audioMeta = audio != null ? audio.audioMeta : null;
		this.streamMeta = streamMeta;
	}

	@Override
	protected boolean isStreamAvailable() {
		return true;
	}

	@Override
	protected void connect() {
		synchronized (mutex) {
			if (ticker != null) {
				return;
			}
			startMillis = System.currentTimeMillis();
			audioSamplesSent = 0;
			outputMeta();
			ticker = executor.scheduleAtFixedRate(this::sendFrames, 0, frameIntervalMs, TimeUnit.MILLISECONDS);
		}
	}

	@Override
	protected void stopIfRequired() {
		synchronized (mutex) {
			if (ticker != null && (closed || !shouldConnect())) {
				ticker.cancel(false);
				ticker = null;
			}
		}
	}

	@Override
	public void close() {
		synchronized (mutex) {
			closed = true;
		}
		stopIfRequired();
		reportStreamGone("closed");
	}

	/** A local image never times out. */
	@Override
	protected void receiveTimeout(int secsElapsed) {
	}

	private void sendFrames() {
		long elapsedMs;
		synchronized (mutex) {
			if (ticker == null) {
				return;
			}
			elapsedMs = System.currentTimeMillis() - startMillis;
		}
		ByteBuf frame = Unpooled.wrappedBuffer(image.jpeg);
		outputVideoFrame(new RtspFrameMeta(true, elapsedMs, frame::release), frame, false);
		if (audio != null && audio.samples > 0) {
			// Whole fragments are sent until the audio is level with the video clock.
			long dueSamples = elapsedMs * audio.audioMeta.clock / 1000 + audio.samples;
			while (audioSamplesSent < dueSamples) {
				ByteBuf a = Unpooled.wrappedBuffer(audio.data);
				outputAudioFrame(new RtspFrameMeta(false, audioSamplesSent, a::release), a);
				audioSamplesSent += audio.samples;
			}
		}
	}
}
