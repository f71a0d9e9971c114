package standin.server;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The chat-sessions job: alice, bob and carol, each a JobClient in a child JVM, against the stand-in
 * server; alice makes a group of three and changes it, the others see each change.
 */
public class SessionsJobTest {
	@ClassRule
	public static JobServer server = new JobServer();

	private static JobClient.Child start(String mode, String user, String... steps) throws Exception {
		return server.start(mode, user, steps);
	}

	@Test
	public void aGroupOfThreeLosesAPartyGetsItBackAndIsRenamedBeforeTheOthersEyes() throws Exception {
		JobClient.Child bob = start("1", "bob", "await sessionCreated Team status 2 parties [alice, carol]",
				"await parties [alice]", "await parties [alice, carol]", "await sessionUpdated Crew");
		JobClient.Child carol = start("2", "carol", "await sessionCreated Team", "await status 10", "await status 2");
		bob.await("seen initOk");
		carol.await("seen initOk");
		// a client loads a group it first hears of from the server: alice gives the others a moment for that
		String a = start("0", "alice", "group bob,carol Team", "sleep 1000", "remove carol", "add carol", "rename Crew").output();
		String b = bob.output(), c = carol.output();
		assertTrue(a, a.contains("\ngroup Team status 3 parties [bob, carol]\n"));
		assertTrue(b, b.contains("\nseen sessionUpdated Team status 2 parties [alice]\n"));
		assertTrue(b, b.contains("\nseen sessionUpdated Crew status 2 parties [alice, carol]\n"));
		assertTrue(c, c.contains("\nseen sessionUpdated Team status 10 parties [alice, bob]\n"));
		assertTrue(c, c.contains("\nseen sessionUpdated Team status 2 parties [alice, bob]\n"));
	}
}
