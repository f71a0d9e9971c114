/*
 * A thread that serves one PhoneLine over a pair of streams and can play a WAV file onto an output
 * stream at a steady pace. setOutputStream sets running and starts the thread, so setInputStream
 * belongs before it, and a second call throws because a thread starts only once. terminate clears
 * running, which ends the playFile loop after its current buffer.
 */
package smile.cti.phone;

import com.smile.sound.WavAudioFormat;
import com.smile.sound.WaveParser;
import com.smile.sound.wavFormatHeader;
import com.smile.telephony.AudioConverter;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PhoneApplication extends Thread {

	protected PhoneLine line;
	protected volatile boolean running;

	protected InputStream input;
	protected OutputStream output;

	public PhoneApplication(PhoneLine line) {
		this.line = line;
	}

	public PhoneLine getLine() {
		return line;
	}

	public void setInputStream(InputStream in) {
		input = in;
	}

	public void setOutputStream(OutputStream out) {
		output = out;

		running = true;
		start();
	}

	public void terminate() {
		running = false;
	}

	public void playFile(String filename, OutputStream output) throws Exception {
		InputStream voicedata = new FileInputStream(filename);
		try {

		wavFormatHeader hdr = new wavFormatHeader();
		voicedata = new WaveParser().parseWavHeader(voicedata, hdr);
		WavAudioFormat codec = hdr.getAudioFormat();

		if (!codec.equals(WavAudioFormat.PCM_LINEAR16))
			voicedata = new AudioConverter().getInputStream(voicedata, codec,
				PhoneDevice.wav_formats);

		// 800 bytes per 50 ms tick gives 16000 bytes per second. nextTick always advances by 50,
		// so after a late write the loop writes without sleeping until it is back on schedule, and
		// waits of 10 ms or less are skipped.
		byte[] data = new byte[80 * 10];
		long nextTick = System.currentTimeMillis() + 50;

		// paced output: one buffer every 50 ms
		int n;
		while (running && (n = voicedata.read(data)) != -1) {
			output.write(data, 0, n);

			long wt = nextTick - System.currentTimeMillis();
			if (wt > 10)
				Thread.sleep(wt);

			nextTick += 50;
		}

		} finally {
			voicedata.close();
		}
	}
}
