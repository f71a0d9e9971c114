/*
 * G.711 mu-law codec: encode packs each little-endian 16-bit sample into one byte, and decode
 * expands each byte back into two.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

public class ULaw extends AudioCodec {
	int BIAS = 132;

	public ULaw() {
		super(ULAW);
	}

	public int encode(byte[] input, byte[] output) {
		return encode(input, output, 0, output.length);
	}
	public int encode(byte[] input, byte[] output, int outoff, int outlen) {
		int i = 0;
		for (int j = 0; j < outlen; j++) {
			// Reads two input bytes per output byte, so input needs 2 * outlen bytes.
			int pcm_val = ((input[i++] & 0xff) + (input[i++] << 8));
			int mask;
			if (pcm_val < 0) {// Get the sign and the magnitude of the value.
				pcm_val = -pcm_val;
				mask = 0x7f;
			} else {
				mask = 0xFF;
			}
			if (pcm_val >= 31616) // clip
				output[outoff + j] = (byte) (0x7f ^ mask);
			else {
				int seg = 0;
				if ((pcm_val + 131) >= 2048)
					seg = 4;
				// For example, 1000 + 131 = 1131 is under 2048, so seg climbs from 0 to 3. The
				// mantissa (1131 >> 6) & 0xf is 1, so uval is 0x31, and XOR with 0xFF gives 0xCE.
				while ((pcm_val + 131) >= (256 << seg))
					seg++;
				int uval = (seg << 4) | ((pcm_val + 131) >> (seg + 3) & 0xf);
				output[outoff + j] = (byte) (uval ^ mask);
			}
		}
		return outlen;
	}

	public int decode(byte[] input, byte[] output) {
		return decode(input, 0, input.length, output);
	}

	public int decode(byte[] input, int inoff, int inlen, byte[] output) {
		int j = 0;
		for (int i = 0; i < inlen; i++) {
			// Reversing the example, 0xCE inverts to 0x31: (1 << 3) + 132 = 140, shifted left by 3
			// gives 1120, and 1120 - 132 gives 988.
			int val = ~input[inoff+i];
			int t = ((val & 0xF) << 3) + BIAS;
			t <<= (val & 0x70) >> 4;
			val = (val & 0x80) != 0 ? BIAS - t : t - BIAS;
			// Writes two bytes per input byte, so output needs 2 * inlen bytes.
			output[j++] = (byte) (val & 0xff);
			output[j++] = (byte) ((val >> 8) & 0xff);
		}
		return j;
	}
}
