/*
 * Converts between little-endian 16-bit PCM and 8-bit samples by keeping only the high byte.
 */
package com.smile.telephony.codec;

import com.smile.telephony.AudioCodec;

public class Linear8 extends AudioCodec {
        public Linear8() {
                super(PCM8);
        }

        public int encode(byte[] input, byte[] output) {
                // For example, sample 0x1234, stored as 34 12, becomes 0x12, and decode turns it
                // back into 0x1200.
                for (int i = 0; i < (input.length / 2); i++) {
                        output[i] = input[2 * i + 1];
                }
                return output.length;
        }

        public int decode(byte[] input, byte[] output) {
                for (int i = 0; i < input.length; i++) {
                        // The low byte is always zero.
                        output[i * 2] = 0;
                        output[i * 2 + 1] = input[i];
                }
                return output.length;
        }
}
