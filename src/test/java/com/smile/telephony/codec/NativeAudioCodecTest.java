/*
 * Round-trips a 1 kHz tone through native codecs: G.722 and G.729 by way of AudioConverter, and
 * narrowband Opus packet by packet. The decoded audio must still hold far more energy at 1 kHz
 * than at 1.26 kHz, measured with Goertzel filters after skipping the codec's start. Coded sizes
 * are checked against each codec's bit rate, and Opus packets must come out smaller than their raw
 * frames.
 */
package com.smile.telephony.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.smile.sound.WavAudioFormat;
import com.smile.telephony.AudioCodec;
import com.smile.telephony.AudioConverter;

public class NativeAudioCodecTest {
	/** A 1 kHz sine, 16-bit little-endian. */
	static byte[] tone(int samples, int rate) {
		byte[] b = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / rate));
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		return b;
	}

	/** Energy at 1 kHz over energy at 1.26 kHz, skipping the codec's first 100 ms. */
	static float oneKilohertz(byte[] pcm, int rate) {
		// from is rate / 10 samples: 800 at 8 kHz, that is 100 ms. n counts the samples after it,
		// which both filters are sized for.
		int from = rate / 10, n = pcm.length / 2 - from;
		goertzel_filter on = new goertzel_filter(1000, rate, n), off = new goertzel_filter(1260, rate, n);
		for (int i = from; i < pcm.length / 2; i++) {
			float s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			on.ProcessSample(s);
			off.ProcessSample(s);
		}
		return on.getMagnitudeSquared() / off.getMagnitudeSquared();
	}

	@Test
	public void g722AndG729CarryAToneThroughAudioConverter() throws Exception {
		byte[] pcm = tone(8000, 8000); // one second at the converters' 8 kHz pivot
		WavAudioFormat[] formats = { WavAudioFormat.G722, WavAudioFormat.G729 };
		int[] bytes = { 8000, 1000 }; // 64 and 8 kbit/s
		for (int f = 0; f < formats.length; f++) {
			// 8000 samples of input is 16000 bytes, the length back must match.
			byte[] coded = AudioConverter.convert(pcm, WavAudioFormat.PCM_LINEAR16, formats[f]);
			assertEquals(formats[f].getName(), bytes[f], coded.length);
			byte[] back = AudioConverter.convert(coded, formats[f], WavAudioFormat.PCM_LINEAR16);
			assertEquals(formats[f].getName(), pcm.length, back.length);
			// After coding, 1 kHz energy must be more than 100 times the energy at 1.26 kHz.
			assertTrue(formats[f].getName(), oneKilohertz(back, 8000) > 100);
		}
	}

	@Test
	public void opusCarriesAToneIn20msPackets() {
		// OPUSNB: 160-byte codec frame, so 8000 samples/s
		AudioCodec enc = Opus.getCodec(AudioCodec.ENCODER, AudioCodec.OPUSNB);
		AudioCodec dec = Opus.getCodec(AudioCodec.DECODER, AudioCodec.OPUSNB);
		byte[] pcm = tone(8000, 8000), back = new byte[pcm.length], packet = new byte[Opus.MAX_PACKET_BUFFER];
		// 320 bytes is 160 samples, 20 ms at 8 kHz, so one second gives 50 packets.
		for (int off = 0; off < pcm.length; off += 320) {
			int n = enc.encode(Arrays.copyOfRange(pcm, off, off + 320), packet);
			// A packet shorter than its 320-byte frame shows the encoder compressed.
			assertTrue(n > 0 && n < 320);
			// decode taking a packet and returning a frame is called through the Opus type, hence
			// the cast.
			byte[] frame = ((Opus) dec).decode(Arrays.copyOf(packet, n));
			assertEquals(320, frame.length);
			System.arraycopy(frame, 0, back, off, 320);
		}
		assertTrue(oneKilohertz(back, 8000) > 100);
	}
}
