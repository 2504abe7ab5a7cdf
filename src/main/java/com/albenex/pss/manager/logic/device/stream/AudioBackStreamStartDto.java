package com.albenex.pss.manager.logic.device.stream;

/**
 * Tells a device that an audio stream back to it (two-way audio) starts: which stream and
 * encoding, and the audio format.
 */
public class AudioBackStreamStartDto {
	public int idx;
	public int encodingIdx;
	/** The stream type, such as "audio". */
	public String type;
	public String codec;
	/** The RTP clock rate of the stream. */
	public int timebase;
	public int sampleRate;
	public int sampleBits;
	public int channels;
}
