/*
 * Checks that AudioDevice captures from and plays to a sound card whose microphone and speaker are
 * WAV files named by two system properties. A 1 kHz tone is written as the microphone, and the
 * asserts use the helper level to test for signal. They also bound the captured length by elapsed
 * time and check that the speaker file is 48 kHz. Later checks confirm that a capture opens the
 * line again after stopCapture and that mute yields no bytes.
 */
package smile.cti.phone.audio.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import smile.cti.phone.DeviceListener;

public class AudioDeviceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** a 1 kHz tone of the given length, 8 kHz 16-bit mono */
	static byte[] tone(int ms) {
		// At 8 kHz, 16-bit mono is 16 bytes per millisecond, so tone(2000) is 32000 bytes.
		byte[] pcm = new byte[ms * 16];
		for (int i = 0; i < pcm.length / 2; i++) {
			// A period of 8 samples at 8 kHz gives 1 kHz; the amplitude is 8000.
			int s = (int) (8000 * Math.sin(2 * Math.PI * i / 8));
			// Low byte first, then high byte: little-endian.
			pcm[2 * i] = (byte) s;
			pcm[2 * i + 1] = (byte) (s >> 8);
		}
		return pcm;
	}

	/** mean absolute sample value of 16-bit little-endian PCM */
	static long level(byte[] pcm) {
		long sum = 0;
		// The high byte is signed, so shifting it keeps the sign; for the tone the samples cycle
		// 0, 5657, 8000, 5657, 0, so the mean is about 4828, well above the threshold of 1000.
		for (int i = 0; i + 1 < pcm.length; i += 2)
			sum += Math.abs((pcm[i + 1] << 8) | (pcm[i] & 0xff));
		// sum * 2 / length is the sum over the sample count; input under two bytes gives 0.
		return pcm.length < 2 ? 0 : sum * 2 / pcm.length;
	}

	static byte[] capture(AudioDevice audio, int ms) throws InterruptedException {
		ByteArrayOutputStream out = new ByteArrayOutputStream() {
			public String toString() {
				return "test stream";
			}
		};
		// The capture runs for the sleep time, and stopCapture ends it before the bytes are read.
		audio.startCapture(out);
		Thread.sleep(ms);
		audio.stopCapture();
		return out.toByteArray();
	}

	@Test
	public void capturesFromAndPlaysToTheSoundCard() throws Exception {
		File mic = tmp.newFile("mic.wav"), speaker = new File(tmp.getRoot(), "speaker.wav");
		byte[] pcm = tone(2000);
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		// The frame count is half the byte length because each mono 16-bit frame is 2 bytes.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
				AudioFileFormat.Type.WAVE, mic);
		System.setProperty("standin.sound.capture", mic.getPath());
		System.setProperty("standin.sound.playback", speaker.getPath());

		AudioDevice audio = new AudioDevice();
		// A synchronized list collects the lineAvailable names, which may arrive on another
		// thread.
		List<String> available = new Vector<>();
		audio.setDeviceListener(new DeviceListener() {
			public void deviceAdded(String name) {
			}

			public void deviceRemoved(String name) {
			}

			public void lineUnavailableError(String name) {
			}

			public void lineAvailable(String name) {
				available.add(name);
			}
		});
		String card = "Stand-in Sound Card";
		assertTrue(Collections.list(audio.getPlaybackLines()).contains(card));
		assertTrue(Collections.list(audio.getCaptureLines()).contains(card));
		audio.openPlaybackLine(card);
		audio.openCaptureLine(card);
		// Full scale keeps the tone's level above the 1000 threshold.
		audio.setCaptureLevel(1); // full scale: the card's capture VOLUME scales the microphone
		audio.startPlayback(new ByteArrayInputStream(tone(500)));
		long start = System.nanoTime();
		byte[] in = capture(audio, 1000);
		// The elapsed time caps the captured length at 16 bytes per ms; the minimum is 8000 bytes,
		// half a second at 8 kHz.
		long ms = (System.nanoTime() - start) / 1000000;
		audio.stopPlayback();

		// Opening the playback line and the capture line each report the card once.
		assertEquals(List.of(card, card), available);
		// the 48 kHz microphone reaches the stream as 8 kHz frames, in real time
		assertTrue(in.length + " bytes in " + ms + " ms", in.length >= 8000 && in.length <= 16 * ms);
		assertTrue("capture level " + level(in), level(in) > 1000);
		// the 8 kHz stream reaches the 48 kHz speaker
		AudioInputStream out = AudioSystem.getAudioInputStream(speaker);
		// The speaker file is written at 48 kHz even though the stream fed to it was 8 kHz.
		assertEquals(48000, out.getFormat().getSampleRate(), 0);
		byte[] played = out.readAllBytes();
		// 48000 bytes is half a second of 16-bit mono at 48 kHz, the length of tone(500).
		assertTrue(played.length + " bytes", played.length >= 48000 * 2 / 2);
		assertTrue("playback level " + level(played), level(played) > 1000);
		// stopCapture closed the line: the next capture opens it again
		assertTrue(level(capture(audio, 300)) > 1000);
		audio.setMute(true);
		// While muted, a capture yields no bytes at all.
		assertEquals(0, capture(audio, 300).length);
	}
}
