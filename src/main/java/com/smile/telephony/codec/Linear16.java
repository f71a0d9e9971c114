/*
 * Pass-through 16-bit linear PCM codec: encode and decode copy input into output, which must be at
 * least as long, and return input.length.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

public class Linear16 extends AudioCodec {
	public Linear16() {
		super(PCM16LINEAR);
	}

	public int encode(byte[] input, byte[] output) {
		System.arraycopy(input, 0, output, 0, input.length);
	    return input.length;
	}

	public int decode(byte[] input, byte[] output) {
		System.arraycopy(input, 0, output, 0, input.length);
		return input.length;
	}
}
