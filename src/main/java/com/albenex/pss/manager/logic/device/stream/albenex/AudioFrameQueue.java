package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

/**
 * Gathers PCM audio into frames of a fixed number of samples before they are sent back to a
 * device. Each frame sent carries the metadata of the frame its first sample came from, with a
 * reference taken for it: the consumer releases it once the frame is sent. flush() sends what is
 * left as a shorter frame.
 */
class AudioFrameQueue {
	private final int frameBytes;
	private final BiConsumer<RtspFrameMeta, ByteBuffer> output;
	private final ByteBuffer pending;
	private RtspFrameMeta pendingMeta;

	/**
	 * @param sampleBits      bits per sample (all channels together)
	 * @param samplesPerFrame samples gathered before a frame is sent
	 * @param output          takes each frame; it must release the metadata
	 */
	AudioFrameQueue(int sampleBits, int samplesPerFrame, BiConsumer<RtspFrameMeta, ByteBuffer> output) {
		int bytesPerSample = Math.max(1, (sampleBits + 7) / 8);
		this.frameBytes = Math.max(1, samplesPerFrame) * bytesPerSample;
		this.output = output;
		this.pending = ByteBuffer.allocate(frameBytes);
	}

	synchronized void enqueueSamples(RtspFrameMeta meta, ByteBuffer samples) {
		while (samples.hasRemaining()) {
			if (pendingMeta == null) {
				meta.addRef();
				pendingMeta = meta;
			}
			int n = Math.min(pending.remaining(), samples.remaining());
			ByteBuffer slice = samples.slice();
			slice.limit(n);
			pending.put(slice);
			samples.position(samples.position() + n);
			if (!pending.hasRemaining()) {
				send();
			}
		}
	}

	synchronized void flush() {
		if (pending.position() > 0 && pendingMeta != null) {
			send();
		}
	}

	private void send() {
		pending.flip();
		ByteBuffer frame = ByteBuffer.allocate(pending.remaining());
		frame.put(pending);
		frame.flip();
		pending.clear();
		RtspFrameMeta meta = pendingMeta;
		pendingMeta = null;
		output.accept(meta, frame);
	}
}
