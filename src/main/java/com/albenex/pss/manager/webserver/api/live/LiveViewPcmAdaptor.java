/*
 * Converts each audio frame for the player through convert, which picks a per-sample decoder by
 * the stream's codec and scales the 16-bit linear value by 1/32768 into floats from -1 up to just
 * under 1. Float PCM passes through untouched. The two G.711 decoders are static and work on one
 * byte each.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/**
 * Uncompressed audio, sent to the player as 32-bit float little-endian samples: float PCM as it
 * comes; 16-bit PCM and G.711 (A-law, u-law) converted sample by sample.
 */
class LiveViewPcmAdaptor extends LiveViewAudioAdaptor {

	LiveViewPcmAdaptor(RtspAudioStreamMetadata audioMeta) {
		super(audioMeta);
	}

	@Override
	public LiveViewPlayerFrameInfoAdto getFrameInfo() {
		return getFrameInfo(LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec.PCM_F32LE);
	}

	@Override
	public ByteBuf getExtraData() {
		return null;
	}

	@Override
	protected ByteBuf convert(ByteBuf frame) {
		Codec codec = audioMeta.codec;
		// Any other codec (float PCM) is returned as it came, so the caller keeps owning the same
		// buffer.
		if (codec != Codec.PCM_S16LE && codec != Codec.ALAW && codec != Codec.ULAW) {
			return frame;
		}
		// 16-bit PCM takes two bytes per sample and G.711 one, so an odd trailing byte of 16-bit
		// PCM is ignored: 5 bytes give 2 samples.
		int samples = codec == Codec.PCM_S16LE ? frame.readableBytes() / 2 : frame.readableBytes();
		ByteBuf out = Unpooled.buffer(samples * 4);
		// Absolute reads from the reader index leave the input's indices untouched.
		int index = frame.readerIndex();
		for (int i = 0; i < samples; i++) {
			int sample;
			if (codec == Codec.PCM_S16LE) {
				sample = frame.getShortLE(index + 2 * i);
			} else if (codec == Codec.ALAW) {
				sample = alawToLinear(frame.getUnsignedByte(index + i));
			} else {
				sample = ulawToLinear(frame.getUnsignedByte(index + i));
			}
			// -32768 becomes -1.0 and 32767 about 0.99997.
			out.writeFloatLE(sample / 32768.0f);
		}
		// The input is released because the new buffer replaces it; the caller now owns out.
		frame.release();
		return out;
	}

	/** ITU-T G.711 A-law to 16-bit linear. */
	static int alawToLinear(int alaw) {
		alaw ^= 0x55;
		int exponent = (alaw & 0x70) >> 4;
		int mantissa = alaw & 0x0f;
		// Example: 0xD5 XOR 0x55 is 0x80, so exponent 0 and mantissa 0 give 8, and the set top bit
		// keeps it positive: +8.
		int sample = exponent == 0 ? (mantissa << 4) + 8 : ((mantissa << 4) + 0x108) << (exponent - 1);
		return (alaw & 0x80) != 0 ? sample : -sample;
	}

	/** ITU-T G.711 u-law to 16-bit linear. */
	static int ulawToLinear(int ulaw) {
		ulaw = ~ulaw & 0xff;
		int exponent = (ulaw & 0x70) >> 4;
		int mantissa = ulaw & 0x0f;
		// Example: 0xFF inverts to 0, so (0 + 0x84) << 0 - 0x84 gives 0, a silent sample.
		int sample = (((mantissa << 3) + 0x84) << exponent) - 0x84;
		return (ulaw & 0x80) != 0 ? -sample : sample;
	}
}
