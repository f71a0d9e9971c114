package standin.server;

import static org.junit.Assert.assertTrue;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Rule;
import org.junit.Test;

/**
 * The conference job: alice calls bob, then joins carol in; alice's client mixes (mode 1, the local
 * mixer) and the stand-in server keeps the conference and passes its events and requests on.
 */
public class ConferenceJobTest {
	@Rule
	public JobServer server = new JobServer();

	/**
	 * whether both tones are heard in the user's speaker file: each has a level of 40 or more in 3
	 * quarter seconds. The level, not the share of the power, is what counts: the speech processing
	 * on each path turns a steady tone down by 30 dB within two seconds, so a party who has just
	 * joined is far louder for a while than one who has been talking.
	 */
	private boolean hears(String user, double hz1, double hz2) throws Exception {
		try (AudioInputStream in = AudioSystem.getAudioInputStream(server.speaker(user).toFile())) {
			byte[] pcm = in.readAllBytes();
			int n = (int) in.getFormat().getSampleRate() / 4;
			return quarters(pcm, n, hz1 / n / 4) >= 3 && quarters(pcm, n, hz2 / n / 4) >= 3;
		}
	}

	/** the quarter seconds (n samples) in which the tone of cycles a sample has an RMS of 40 or more (Hann window) */
	private static int quarters(byte[] pcm, int n, double cycles) {
		int count = 0;
		for (int start = 0; start + 2 * n <= pcm.length; start += 2 * n) {
			double re = 0, im = 0;
			for (int i = 0; i < n; i++) {
				double v = (short) ((pcm[start + 2 * i + 1] << 8) | (pcm[start + 2 * i] & 0xff))
						* (1 - Math.cos(2 * Math.PI * i / n)); // twice the Hann window: a gain of 1
				re += v * Math.cos(2 * Math.PI * cycles * i);
				im += v * Math.sin(2 * Math.PI * cycles * i);
			}
			if (Math.hypot(re, im) * Math.sqrt(2) / n >= 40)
				count++;
		}
		return count;
	}

	@Test
	public void eachPartyHearsTheOtherTwoAndTheOwnerSteersTheConference() throws Exception {
		JobClient.Child carol = server.signedIn("1", "carol", server.sound("carol", 1500), "await state 2", "sleep 1000",
				"answer", "await state 0", "await state 2", "answer", "await state 3");
		// bob asks the server to add carol again once she has left (about 6 s after he answered). He
		// does not go by his line's parties: his client handles each push on a thread of its own, and
		// an update that overtakes the conference's creation is dropped
		JobClient.Child bob = server.signedIn("1", "bob", server.sound("bob", 1100), "await state 2", "answer",
				"sleep 12000", "conference-request carol", "await state 0");
		String a = server.start("1", "alice", server.sound("alice", 700), "call-contact bob", "await state 3",
				"conference carol", "await state 5", "sleep 4000", "conference-owner", "conference-drop carol",
				"await line2 state 3", "drop", "await state 0", "sleep 1500").output();
		String b = bob.output(), c = carol.output();
		assertTrue(a, a.contains("\nconference owner true\n"));
		// bob and carol hear each other only through alice's mixer
		assertTrue("alice hears bob and carol", hears("alice", 1100, 1500));
		assertTrue("bob hears alice and carol", hears("bob", 700, 1500));
		assertTrue("carol hears alice and bob", hears("carol", 700, 1100));
		// carol was dropped while bob stayed, and the owner called her in again at bob's request
		assertTrue(c, c.indexOf("seen line line1 state 0") < c.lastIndexOf("seen line line1 state 2 alice"));
		assertTrue(b, b.indexOf("seen line line1 state 8") > b.indexOf("step conference-request carol"));
	}
}
