package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

/**
 * 8-bit unsigned PCM (PCM8WSS, the sample format of 8-bit WAV files), the unsigned twin of
 * Linear8: a sample is the high byte of the 16-bit little-endian sample with its sign bit flipped.
 */
public class PCMConverter extends AudioCodec {
	public PCMConverter() {
		super(PCM8WSS);
	}

	public int encode(byte[] input, byte[] output) {
		for (int i = 0; i < (input.length / 2); i++) {
			output[i] = (byte) (input[2 * i + 1] ^ 0x80);
		}
		return output.length;
	}

	public int decode(byte[] input, byte[] output) {
		for (int i = 0; i < input.length; i++) {
			output[i * 2] = 0;
			output[i * 2 + 1] = (byte) (input[i] ^ 0x80);
		}
		return output.length;
	}
}
