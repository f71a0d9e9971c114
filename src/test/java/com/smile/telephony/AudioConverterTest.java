/*
 * Writes a 16-bit PCM WAV file and converts it with AudioConverter to A-law, mu-law and 8-bit
 * unsigned PCM. Each result is converted back to 16-bit, and each sample's error is bounded by
 * that format's quantisation. Also checks the RTP payload types AudioCodec reports for the two GSM
 * formats.
 */
package com.smile.telephony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.wavFormatHeader;

public class AudioConverterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void convertsPcm16WavToG711AndBackWithinQuantisationError() throws Exception {
		short[] pcm = new short[1600]; // 200 ms, a whole number of 10 ms frames
		byte[] body = new byte[pcm.length * 2];
		for (int i = 0; i < pcm.length; i++) {
			// The i / pcm.length factor ramps the amplitude from 0 up to 30000, so sample 0 is
			// exactly 0 and each coded stream must start with that format's silence code.
			pcm[i] = (short) (Math.sin(i * 0.05) * 30000 * i / pcm.length); // every segment, both signs
			// Low byte first, the byte order of 16-bit WAV samples.
			body[2 * i] = (byte) pcm[i];
			body[2 * i + 1] = (byte) (pcm[i] >> 8);
		}
		File wav = tmp.newFile("speech.wav");
		wavFormatHeader hdr = new wavFormatHeader(WavAudioFormat.PCM_LINEAR16);
		hdr.setDataLength(body.length);
		try (FileOutputStream out = new FileOutputStream(wav)) {
			out.write(hdr.toByteArray());
			out.write(body);
		}
		// A-law, mu-law: relative error of a 4-bit mantissa; 8-bit unsigned WAV samples: the low byte is lost
		WavAudioFormat[] formats = { WavAudioFormat.PCM8_ALAW, WavAudioFormat.PCM8_ULAW, WavAudioFormat.PCM_8KHZ };
		int[] zero = { 0xD5, 0xFF, 0x80 }; // code of silence in each
		for (int f = 0; f < formats.length; f++) {
			WavAudioFormat format = formats[f];
			byte[] coded = AudioConverter.convert(wav, format);
			// One coded byte per sample: 1600 bytes from the 3200-byte body.
			assertEquals(format.getName(), pcm.length, coded.length);
			assertEquals(format.getName(), zero[f], coded[0] & 0xff);
			byte[] back = AudioConverter.convert(coded, format, WavAudioFormat.PCM_LINEAR16);
			assertEquals(format.getName(), body.length, back.length);
			for (int i = 0; i < pcm.length; i++) {
				// Rebuilds the signed sample: the low byte is masked to 0..255, the high byte
				// keeps its sign through the shift, and the short cast trims to 16 bits.
				int y = (short) ((back[2 * i] & 0xff) | (back[2 * i + 1] << 8));
				int err = Math.abs(y - pcm[i]);
				// Example: a sample of 16000 may be off by 1000 in G.711, and samples below 512
				// get the floor of 32. 8-bit PCM always allows 256, the size of one step once the
				// low byte is dropped.
				int max = format == WavAudioFormat.PCM_8KHZ ? 256 : Math.max(32, Math.abs(pcm[i]) / 16);
				assertTrue(format.getName() + " sample " + i + ": " + pcm[i] + " -> " + y, err <= max);
			}
		}
	}

	@Test
	public void gsm610FramesTakeTheStaticRtpPayloadType() {
		assertEquals(3, AudioCodec.getAudioCodec(WavAudioFormat.GSM610).getPayloadType());
		assertEquals(49, AudioCodec.getAudioCodec(WavAudioFormat.MSGSM).getPayloadType());
	}
}
