/*
 * Checks the native SignalProcessor. A 1 kHz sine resampled from 48 kHz to 8 kHz must stay
 * dominant and keep its peak level. Voice activity detection must report 0 after silent frames and
 * 1 for a loud sine. tone measures how pure a tone is with two Goertzel filters; sine builds
 * 16-bit little-endian sine frames whose phase carries on from frame to frame.
 */
package com.smile.telephony.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.smile.telephony.codec.goertzel_filter;

public class SignalProcessorTest {
	/** Energy at freq over energy at a third of an octave away, on 16-bit little-endian samples. */
	static float tone(byte[] pcm, float rate, float freq) {
		int n = pcm.length / 2;
		goertzel_filter on = new goertzel_filter(freq, rate, n), off = new goertzel_filter(freq * 1.26f, rate, n);
		for (int i = 0; i < n; i++) {
			float s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			on.ProcessSample(s);
			off.ProcessSample(s);
		}
		// A ratio of the two filters, so it does not depend on overall level; a clean tone at freq
		// gives a large value.
		return on.getMagnitudeSquared() / off.getMagnitudeSquared();
	}

	static byte[] sine(int samples, int rate, int freq, int amplitude, int from) {
		byte[] b = new byte[samples * 2];
		for (int i = 0; i < samples; i++) {
			// from offsets the phase: passing f * 480 for frame f continues the same sine without
			// a jump at frame edges.
			short s = (short) (amplitude * Math.sin(2 * Math.PI * freq * (from + i) / rate));
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		return b;
	}

	@Test
	public void resamplesA1kHzToneFrom48To8kHz() {
		// as the sound card's recorder does: 10 ms frames, 480 samples in, 80 out
		SignalProcessor sp = SignalProcessor.getInstance(80, 8000, 48000);
		assertTrue("loaded from bin/, so the Mixer's VAD is on", SignalProcessor.isPresent);
		assertEquals(0, sp.setResampler(48000, 8000));
		byte[] out = new byte[160], all = new byte[160 * 10];
		for (int f = 0; f < 10; f++) {
			// Each 480-sample input, 10 ms at 48 kHz, gives 80 samples, 160 bytes, in out.
			sp.resample(sine(480, 48000, 1000, 10000, f * 480), out);
			System.arraycopy(out, 0, all, f * 160, 160);
		}
		sp.destroy();
		// The first 320 bytes, two frames, are skipped to leave out the resampler's start-up.
		byte[] settled = java.util.Arrays.copyOfRange(all, 320, all.length);
		assertTrue(tone(settled, 8000, 1000) > 1000);
		// the level is kept: a 1 kHz sine of amplitude 10000 peaks at 10000 at 8 kHz too
		int peak = 0;
		for (int i = 0; i < settled.length / 2; i++)
			peak = Math.max(peak, Math.abs((short) ((settled[2 * i] & 0xff) | (settled[2 * i + 1] << 8))));
		// Allows about 15 percent either side of the input amplitude of 10000.
		assertTrue("peak " + peak, peak > 8500 && peak < 11500);
	}

	@Test
	public void voiceActivityTellsSilenceFromSpeechLevels() {
		SignalProcessor sp = new SignalProcessor(160, 8000, 8000);
		sp.setVAD(1);
		int silent = 1;
		// Fifty all-zero frames of 160 samples give the detector time to settle; only the last
		// result is checked.
		for (int f = 0; f < 50; f++)
			silent = sp.process(new byte[320]);
		assertEquals(0, silent);
		assertEquals(1, sp.process(sine(160, 8000, 440, 12000, 0)));
		sp.destroy();
	}
}
