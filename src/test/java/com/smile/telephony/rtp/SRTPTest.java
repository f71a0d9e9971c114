/*
 * For each crypto suite in SRTP.CAPABILITIES, a sender and a receiver built from the same crypto
 * line, with one random inline key, handle four packets. The packets' sequence numbers run 65534,
 * 65535, 0, 1 across the 16-bit wrap, and each decrypted payload must equal what was sent.
 */
package com.smile.telephony.rtp;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

import smile.util.Utils;

public class SRTPTest {
	/** Each suite an offer may name carries the payload to a receiver of the same key, across the sequence number wrap. */
	@Test
	public void eachSuiteCarriesThePayloadAcrossTheSequenceWrap() throws Exception {
		String key = " inline:" + Utils.generateBase64CryptoKey(30 * 8);
		for (String suite : SRTP.CAPABILITIES) {
			SRTP sender = new SRTP("1 " + suite + key), receiver = new SRTP("1 " + suite + key);
			for (int seq : new int[] {65534, 65535, 0, 1}) {
				RTPPacket p = new RTPPacket(12 + 160);
				p.setVersion(2);
				p.setSequenceNumber(seq);
				p.setTimestamp(160L * seq);
				p.setSyncSource(0x1234);
				byte[] payload = new byte[160];
				// The payload bytes equal the low byte of seq, so a packet decrypted with the
				// wrong sequence context would not match.
				Arrays.fill(payload, (byte) seq);
				System.arraycopy(payload, 0, p.getBuffer(), 12, 160);
				sender.encrypt(p);
				// Copied at the size reported after encrypt, so the receiver gets exactly the
				// bytes the sender produced and shares no buffer with it.
				RTPPacket q = new RTPPacket(Arrays.copyOf(p.getBuffer(), p.getSize()), p.getSize());
				receiver.decrypt(q);
				assertArrayEquals(suite + " " + seq, payload, Arrays.copyOfRange(q.getBuffer(), 12, 172));
			}
		}
	}
}
