package standin.server;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/** The phone's local media job: one client, its sound card's channels, levels, tones, files and recording. */
public class LocalMediaJobTest {
	@Rule
	public JobServer server = new JobServer();

	/** the index of the first quarter second from which the tone holds 90 % of the power, or -1 */
	private static int first(List<Double> shares, int from) {
		for (int i = from; i < shares.size(); i++)
			if (shares.get(i) > 0.9)
				return i;
		return -1;
	}

	@Test
	public void playsTonesAndFilesAndRecordsOnTheSoundCard() throws Exception {
		Path speaker = server.speaker("alice"), recording = server.dir.resolve("recording.pcm");
		String card = "Stand-in Sound Card";
		String out = server.start("1", "alice", server.sound("alice", 700), "channels Nope,Nope,Paging",
				"channels " + card + "," + card + "," + card, "mute true", "mute false", "levels 0.5 0.6 0.8", "tone Busy",
				"sleep 1500", "call-waiting", "sleep 1500", "play " + JobClient.tone(server.dir.resolve("file.wav"), 900, 1),
				"record " + recording, "sleep 1500", "record").output();
		// an unknown name is refused and the card stays; the paging line takes any name
		assertTrue(out, out.contains("\nrefused Nope source line not available\n"));
		assertTrue(out, out.contains("\nrefused Nope target line not available\n"));
		assertTrue(out, out.contains("\nchannels " + card + "," + card + ",Paging\n"));
		assertTrue(out, out.contains("\nchannels " + card + "," + card + "," + card + "\n"));
		assertTrue(out, out.contains("\nmute true\n") && out.contains("\nmute false\n"));
		assertTrue(out, out.contains("\nlevels 0.5 0.6 0.8\n"));
		// the busy tone (480 + 620 Hz), then call waiting (440 Hz), then the file (900 Hz)
		int busy = first(JobClient.speakerShares(speaker, 480, 620), 0);
		int waiting = first(JobClient.speakerShares(speaker, 440), busy + 1);
		int file = first(JobClient.speakerShares(speaker, 900), waiting + 1);
		assertTrue(busy + " " + waiting + " " + file, busy >= 0 && waiting > busy && file > waiting);
		// the recording is the microphone, 8 kHz 16-bit PCM
		byte[] pcm = Files.readAllBytes(recording);
		assertTrue(pcm.length + " bytes", pcm.length > 16000);
		assertTrue(first(JobClient.shares(pcm, 8000, 700), 0) >= 0);
	}
}
