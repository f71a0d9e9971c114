package standin.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The voice-call job: alice and bob, each a JobClient in a child JVM, call each other through the
 * stand-in server; each microphone plays a tone file and each speaker is written to a file.
 */
public class VoiceCallJobTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static final List<String> log = new CopyOnWriteArrayList<>();
	private static StandInServer server;
	private static Path dir, trust;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = tmp.getRoot().toPath();
		trust = dir.resolve("trust.p12");
		SipService.logHook = log::add;
		server = new StandInServer(0, Path.of("stubs/server/users.txt"), trust);
	}

	@AfterClass
	public static void stopServer() {
		SipService.logHook = null;
		server.close();
	}

	private static JobClient.Child start(String mode, String user, double micHz, String... steps) throws Exception {
		return JobClient.start(dir, server.getPort(), trust, mode, user,
				List.of("-Dstandin.sound.capture=" + JobClient.tone(dir.resolve(user + "-mic.wav"), micHz, 30),
						"-Dstandin.sound.playback=" + dir.resolve(user + "-speaker.wav")), steps);
	}

	/** quarter seconds of the user's speaker file in which the tone holds 90 % of the power */
	private static long heard(String user, double hz) throws Exception {
		return JobClient.speakerShares(dir.resolve(user + "-speaker.wav"), hz).stream().filter(s -> s > 0.9).count();
	}

	@Test
	public void callCarriesSoundBothWaysAndDigitsUntilDropped() throws Exception {
		JobClient.Child bob = start("1", "bob", 1100, "await state 2", "sleep 1500", "answer", "await state 3",
				"await state 0");
		JobClient.Child alice = start("1", "alice", 700, "call bob", "await state 3", "digits 12#", "sleep 3000", "drop",
				"await state 0", "sleep 1500");
		String a = alice.output(), b = bob.output();
		assertTrue(b, b.contains("seen line line1 state 2 alice"));
		assertFalse("rings without a sound", b.contains("no wave stream"));
		assertTrue(a, a.contains("seen line line1 state 3 bob"));
		assertTrue(b, b.contains("seen line line1 state 3 alice"));
		assertTrue(b, b.contains("digitReceived =1") && b.contains("digitReceived =2") && b.contains("digitReceived =#"));
		assertTrue("bob hears alice", heard("bob", 700) >= 4);
		assertTrue("alice hears bob", heard("alice", 1100) >= 4);
	}

	@Test
	public void aRingingCallDroppedByTheCalleeIsRejected() throws Exception {
		JobClient.Child bob = start("2", "bob", 1100, "await state 2", "sleep 1000", "drop", "sleep 1500");
		String a = start("2", "alice", 700, "call-contact bob", "await CallRejected").output();
		bob.output();
		assertTrue(a, a.contains("seen line line1 state 8 CallRejected"));
	}

	@Test
	public void transferAfterHoldAndResumeSendsTheTransferSignal() throws Exception {
		JobClient.Child bob = start("0", "bob", 1100, "await state 2", "answer", "await state 0");
		start("0", "alice", 700, "call-session bob", "await state 3", "hold", "await state 4", "resume", "await state 9",
				"transfer carol", "sleep 1000", "drop", "await state 0", "sleep 1500").output();
		bob.output();
		assertTrue(log.toString(), log.contains("INFO alice -> bob application/smile-dtmf-info carol!"));
	}
}
