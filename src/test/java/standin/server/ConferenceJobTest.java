package standin.server;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The conference job: alice calls bob, then joins carol in; alice's client mixes (mode 1, the local
 * mixer) and the stand-in server keeps the conference and passes its events and requests on.
 */
public class ConferenceJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** quarter seconds of a speaker file in which each of the two tones holds a fifth of the power */
	private static long both(Path speaker, double hz1, double hz2) throws Exception {
		List<Double> a = JobClient.speakerShares(speaker, hz1), b = JobClient.speakerShares(speaker, hz2);
		long n = 0;
		for (int i = 0; i < a.size(); i++)
			if (a.get(i) > 0.2 && b.get(i) > 0.2)
				n++;
		return n;
	}

	@Test
	public void eachPartyHearsTheOtherTwoAndTheOwnerSteersTheConference() throws Exception {
		Path dir = tmp.getRoot().toPath(), trust = dir.resolve("trust.p12");
		String a, b, c;
		try (StandInServer server = new StandInServer(0, Path.of("stubs/server/users.txt"), trust)) {
			JobClient.Child carol = start(dir, server, "carol", 1500, "await state 2", "sleep 1000", "answer",
					"await state 0", "await state 2", "answer", "await state 3");
			// bob asks the server to add carol again once she has left
			JobClient.Child bob = start(dir, server, "bob", 1100, "await state 2", "answer",
					"await Alice Archer, Carol Cooper", "await state 3 Alice Archer", "conference-request carol",
					"await state 0");
			a = start(dir, server, "alice", 700, "call-contact bob", "await state 3", "conference carol", "await state 5",
					"sleep 4000", "conference-owner", "conference-drop carol", "await line2 state 3", "drop",
					"await state 0", "sleep 1500").output();
			b = bob.output();
			c = carol.output();
		}
		assertTrue(a, a.contains("\nconference owner true\n"));
		assertTrue("alice hears bob and carol", both(dir.resolve("alice-speaker.wav"), 1100, 1500) >= 4);
		assertTrue("bob hears alice and carol", both(dir.resolve("bob-speaker.wav"), 700, 1500) >= 4);
		assertTrue("carol hears alice and bob", both(dir.resolve("carol-speaker.wav"), 700, 1100) >= 4);
		// carol was dropped while bob stayed, and the owner called her in again at bob's request
		assertTrue(c, c.indexOf("seen line line1 state 0") < c.lastIndexOf("seen line line1 state 2 alice"));
		assertTrue(b, b.indexOf("seen line line1 state 8") > b.indexOf("step conference-request carol"));
	}

	private static JobClient.Child start(Path dir, StandInServer server, String user, double micHz, String... steps)
			throws Exception {
		return JobClient.start(dir, server.getPort(), dir.resolve("trust.p12"), "1", user,
				List.of("-Dstandin.sound.capture=" + JobClient.tone(dir.resolve(user + "-mic.wav"), micHz, 40),
						"-Dstandin.sound.playback=" + dir.resolve(user + "-speaker.wav")), steps);
	}
}
