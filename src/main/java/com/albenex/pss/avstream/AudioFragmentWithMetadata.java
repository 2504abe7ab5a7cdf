package com.albenex.pss.avstream;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;

import java.util.Arrays;

/**
 * A piece of audio that a static source repeats: its metadata and the encoded bytes, one byte per
 * sample for the 8-bit codecs.
 */
public class AudioFragmentWithMetadata {

	private static final int ULAW_SAMPLE_RATE = 8000;
	/** The µ-law code for a zero sample. */
	private static final byte ULAW_SILENCE = (byte) 0xFF;

	/** One second of silent mono µ-law audio at 8 kHz. */
	public static final AudioFragmentWithMetadata BIG_SILENT_ULAW = silentUlaw(ULAW_SAMPLE_RATE);

	public final RtspAudioStreamMetadata audioMeta;
	public final byte[] data;
	/** Samples (per channel) the fragment lasts. */
	public final int samples;

	public AudioFragmentWithMetadata(RtspAudioStreamMetadata audioMeta, byte[] data, int samples) {
		this.audioMeta = audioMeta;
		this.data = data;
		this.samples = samples;
	}

	private static AudioFragmentWithMetadata silentUlaw(int samples) {
		byte[] data = new byte[samples];
		Arrays.fill(data, ULAW_SILENCE);
		AudioStreamMetadata asm = new AudioStreamMetadata(Codec.ULAW, ULAW_SAMPLE_RATE, 8, 1, null, null);
		return new AudioFragmentWithMetadata(new RtspAudioStreamMetadata(asm, ULAW_SAMPLE_RATE, null), data, samples);
	}
}
