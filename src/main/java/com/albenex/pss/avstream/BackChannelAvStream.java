package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Audio a live view player sends back to a device (two-way audio): the player gives the format
 * once, then audio buffers with their timestamps (in samples, the stream's clock being the sample
 * rate); the stream hands them to its receivers (the device's back channel). Closing it runs the
 * given action, which gives up the back channel.
 */
public class BackChannelAvStream extends BaseSourceAvStream {

	private final Runnable onClose;
	private volatile boolean closed;

	public BackChannelAvStream(ScheduledExecutorService executor, CodecManager codecManager, String name, Runnable onClose) {
		super(executor, codecManager, name, null);
		this.onClose = onClose;
	}

	/** The format of the audio to come. */
	public void metadataReceived(Codec codec, int sampleRate, int sampleBits, int channels) {
		synchronized (mutex) {
			audioMeta = new RtspAudioStreamMetadata(new AudioStreamMetadata(codec, sampleRate, sampleBits, channels, null, null), sampleRate, null);
		}
		outputMeta();
	}

	/**
	 * One buffer of audio (copied, as the caller's buffer is only lent); null marks a flush, the
	 * end of one burst of talk, after which nothing is held back here.
	 */
	public void audioBufferReceived(int timestamp, ByteBuf buffer) {
		if (buffer == null || closed || audioMeta == null) {
			return;
		}
		ByteBuf copy = Unpooled.copiedBuffer(buffer);
		outputAudioFrame(new RtspFrameMeta(true, Integer.toUnsignedLong(timestamp), copy::release), copy);
	}

	@Override
	protected boolean isStreamAvailable() {
		return !closed && audioMeta != null;
	}

	/** The player pushes its audio: there is nothing to connect to. */
	@Override
	protected void connect() {
	}

	@Override
	protected void stopIfRequired() {
	}

	/** Silence between bursts of talk is normal. */
	@Override
	protected void receiveTimeout(int secsElapsed) {
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		closed = true;
		reportStreamGone("closed");
		if (onClose != null) {
			onClose.run();
		}
	}
}
