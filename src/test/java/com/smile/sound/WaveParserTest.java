/*
 * Round-trips WAV images through wavFormatHeader and WaveParser. Each image is a header written
 * for a format, then the samples, then a trailing LIST chunk. The test checks that parsing
 * restores an equal format with an equal hash, and returns a stream over exactly the sample bytes.
 * It also checks that text input is refused with an IOException, and that an audioFormat built on
 * an empty file reports one channel at 8000 Hz.
 */
package com.smile.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WaveParserTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsBackWhatWavFormatHeaderWrote() throws Exception {
		// default fmt chunk, G.711 tag mapping, prebuilt fmt chunk with extra bytes
		WavAudioFormat[] formats = { WavAudioFormat.PCM_LINEAR16, WavAudioFormat.PCM8_ULAW, WavAudioFormat.G729 };
		for (WavAudioFormat format : formats) {
			// 1001 bytes is an odd length; i * 7 wraps modulo 256 to give varied byte values.
			byte[] samples = new byte[1001];
			for (int i = 0; i < samples.length; i++)
				samples[i] = (byte) (i * 7);
			wavFormatHeader out = new wavFormatHeader(format);
			// The parser must stop after this many data bytes; that is what keeps the LIST chunk
			// written next out of the returned stream.
			out.setDataLength(samples.length);
			ByteArrayOutputStream image = new ByteArrayOutputStream();
			image.write(out.toByteArray());
			image.write(samples);
			image.write(new byte[] { 'L', 'I', 'S', 'T', 4, 0, 0, 0, 'I', 'N', 'F', 'O' }); // must not be played
			File file = tmp.newFile();
			Files.write(file.toPath(), image.toByteArray());

			wavFormatHeader in = new wavFormatHeader();
			try (InputStream data = new WaveParser().parseWavHeader(new FileInputStream(file), in)) {
				assertEquals(format, in.getAudioFormat());
				assertEquals(format.hashCode(), in.getAudioFormat().hashCode());
				// available() equal to 1001 shows the stream is bounded by the data length, not by
				// the end of the file.
				assertEquals(samples.length, data.available());
				assertArrayEquals(samples, data.readAllBytes());
			}
		}
	}

	@Test
	public void refusesInputThatIsNotWave() throws Exception {
		File file = tmp.newFile("notes.wav");
		// Repeated four times so the file is longer than a WAV header, and refusal has to come
		// from the content rather than a short read.
		Files.write(file.toPath(), "Not a recording, just text long enough to pass for one.\n".repeat(4).getBytes("US-ASCII"));
		try (InputStream in = new FileInputStream(file)) {
			new WaveParser().parseWavHeader(in, new wavFormatHeader());
			fail("not a WAVE file");
		} catch (IOException expected) {
		}
	}

	@Test
	public void formatOfAnExistingFileStartsFromTheDefault() throws Exception {
		// TemporaryFolder.newFile creates an empty file, so nothing in it can override the
		// defaults checked below.
		audioFormat format = new audioFormat(tmp.newFile("ring.wav").getPath());
		assertEquals(1, format.getChans());
		assertEquals(8000, format.getSRate());
	}
}
