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

	/** whether both tones are heard in a speaker file: each holds 30 % of the power in 2 quarter seconds */
	private static boolean hears(Path speaker, double hz1, double hz2) throws Exception {
		return JobClient.speakerShares(speaker, hz1).stream().filter(s -> s > 0.3).count() >= 2
				&& JobClient.speakerShares(speaker, hz2).stream().filter(s -> s > 0.3).count() >= 2;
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
					"await parties 2", "await parties 1", "conference-request carol", "await state 0");
			a = start(dir, server, "alice", 700, "call-contact bob", "await state 3", "conference carol", "await state 5",
					"sleep 4000", "conference-owner", "conference-drop carol", "await line2 state 3", "drop",
					"await state 0", "sleep 1500").output();
			b = bob.output();
			c = carol.output();
		}
		assertTrue(a, a.contains("\nconference owner true\n"));
		// bob and carol hear each other only through alice's mixer
		assertTrue("alice hears bob and carol", hears(dir.resolve("alice-speaker.wav"), 1100, 1500));
		assertTrue("bob hears alice and carol", hears(dir.resolve("bob-speaker.wav"), 700, 1500));
		assertTrue("carol hears alice and bob", hears(dir.resolve("carol-speaker.wav"), 700, 1100));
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
