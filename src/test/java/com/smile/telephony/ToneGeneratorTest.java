package com.smile.telephony;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.Test;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.codec.DTMFDecoder;

public class ToneGeneratorTest {
	@Test
	public void inBandDigitsAreDecodedByDtmfDecoder() throws Exception {
		Vector<WavAudioFormat> formats = new Vector<>();
		formats.add(WavAudioFormat.PCM8_ALAW);
		ToneGenerator.init(formats);
		// an equal format built elsewhere (here from a WAV header) must find the A-law tones, also
		// when made in another second than the constant (audioFormat's toString holds the date)
		Thread.sleep(1000);
		WavAudioFormat alaw = new wavFormatHeader(WavAudioFormat.PCM8_ALAW).getAudioFormat();

		String digits = "147*2580369#ABCD";
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (char c : digits.toCharArray())
			line.write(ToneGenerator.get(String.valueOf(c), alaw));
		StringBuilder heard = new StringBuilder();
		DTMFDecoder decoder = new DTMFDecoder(AudioCodec.ALAW, heard::append);
		byte[] data = line.toByteArray();
		for (int off = 0; off < data.length; off += 80) // 10 ms RTP payloads
			decoder.check(data, off, Math.min(80, data.length - off));
		assertEquals(digits, heard.toString());
	}
}
