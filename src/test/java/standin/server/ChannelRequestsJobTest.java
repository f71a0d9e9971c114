package standin.server;

import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The job of channel chat requests: carol writes to the channel "Sales Team" of alice and bob
 * (services.json), each a JobClient in a child JVM against the stand-in server; both members see
 * the request in their queue, alice takes it once bob has had time to look, bob's accept is
 * refused, and alice hands the session on to bob.
 */
public class ChannelRequestsJobTest {
	@ClassRule
	public static JobServer server = new JobServer();

	private static JobClient.Child start(String mode, String user, String... steps) throws Exception {
		return server.start(mode, user, steps);
	}

	@Test
	public void aRequestToAChannelIsTakenByOneMemberAndHandedOnToAnother() throws Exception {
		JobClient.Child alice = start("0", "alice", "await messageReceived", "queue Team", "sleep 2000",
				"take-request Team", "request-session");
		JobClient.Child bob = start("1", "bob", "await messageReceived", "queue Team", "await messageQueueUpdated",
				"take-request Team", "await sessionUpdated");
		alice.await("seen initOk");
		bob.await("seen initOk");
		JobClient.Child carol = start("2", "carol", "channel-write Sales Team;a question", "await parties [alice]",
				"await parties [bob]");
		bob.await("accept refused");
		String a = alice.output();
		String later = start("0", "alice", "chat carol", "hand-on bob", "await status 10").output();
		String b = bob.output(), c = carol.output();
		String queue = "\nchannels [Sales Team] queue [carol type 1 status 1: a question]\n";
		assertTrue(a, a.contains(queue));
		assertTrue(b, b.contains(queue));
		assertTrue(a, a.contains("\naccepted  status -4 parties [carol] messages 1\n"));
		assertTrue(a, a.contains("\nrequest session  status -4 parties [carol] external [ status -4 parties [carol]]\n"));
		assertTrue(b, b.contains("\naccept refused RequestAlreadyAssigned\n"));
		assertTrue(c, c.contains("\nseen sessionUpdated  status -4 parties [alice]\n"));
		assertTrue(later, later.contains("\nseen sessionUpdated  status 10 parties [carol, bob]\n"));
		assertTrue(b, b.contains("\nseen sessionUpdated  status -4 parties [carol]\n"));
		assertTrue(c, c.contains("\nseen sessionUpdated  status -4 parties [bob]\n"));
	}
}
