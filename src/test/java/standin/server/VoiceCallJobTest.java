package standin.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The voice-call job: alice and bob, each a JobClient in a child JVM, call each other through the
 * stand-in server; each microphone plays a tone file and each speaker is written to a file.
 */
public class VoiceCallJobTest {
	@ClassRule
	public static JobServer server = new JobServer();

	private static JobClient.Child start(String mode, String user, double micHz, String... steps) throws Exception {
		return server.start(mode, user, server.sound(user, micHz), steps);
	}

	/** bob, called by alice: started first and signed in */
	private static JobClient.Child bob(String mode, String... steps) throws Exception {
		return server.signedIn(mode, "bob", server.sound("bob", 1100), steps);
	}

	@Test
	public void callCarriesSoundBothWaysAndDigitsUntilDropped() throws Exception {
		JobClient.Child bob = bob("1", "await state 2", "sleep 1500", "answer", "await state 3", "await state 0");
		JobClient.Child alice = start("1", "alice", 700, "call bob", "await state 3", "digits 12#", "sleep 3000", "drop",
				"await state 0", "sleep 1500");
		String a = alice.output(), b = bob.output();
		assertTrue(b, b.contains("seen line line1 state 2 alice"));
		assertFalse("rings without a sound", b.contains("no wave stream"));
		assertTrue(a, a.contains("seen line line1 state 3 bob"));
		assertTrue(b, b.contains("seen line line1 state 3 alice"));
		assertTrue(b, b.contains("digitReceived =1") && b.contains("digitReceived =2") && b.contains("digitReceived =#"));
		assertTrue("bob hears alice", JobClient.heard(server.speaker("bob"), 700) >= 4);
		assertTrue("alice hears bob", JobClient.heard(server.speaker("alice"), 1100) >= 4);
	}

	@Test
	public void aRingingCallDroppedByTheCalleeIsRejected() throws Exception {
		JobClient.Child bob = bob("2", "await state 2", "sleep 1000", "drop", "await state 0", "await state 2 alice",
				"sleep 1000", "drop", "sleep 1500");
		// then alice, who has trunks, dials bob's extension (the client sends TRUNK*102)
		String a = start("2", "alice", 700, "call-contact bob", "await CallRejected", "call 102", "await CallRejected")
				.output();
		String b = bob.output();
		assertTrue(a, a.contains("seen line line1 state 8 CallRejected"));
		assertTrue(b, b.split("seen line line\\d state 2 alice", -1).length >= 3); // rung twice, on any line
	}

	@Test
	public void transferAfterHoldAndResumeSendsTheTransferSignal() throws Exception {
		JobClient.Child bob = bob("0", "await state 2", "answer", "await state 0");
		start("0", "alice", 700, "call-session bob", "await state 3", "hold", "await state 4", "resume", "await state 9",
				"transfer carol", "sleep 1000", "drop", "await state 0", "sleep 1500").output();
		bob.output();
		assertTrue(server.log.toString(), server.log.contains("INFO alice -> bob application/smile-dtmf-info carol!"));
	}
}
