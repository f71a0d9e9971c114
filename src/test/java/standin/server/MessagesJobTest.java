package standin.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The job of messages between users: alice and bob, each a JobClient in a child JVM, chat through
 * the stand-in server; then alice signs in afresh and finds her history there.
 */
public class MessagesJobTest {
	@ClassRule
	public static JobServer server = new JobServer();

	private static JobClient.Child start(String mode, String user, String... steps) throws Exception {
		return server.start(mode, user, steps);
	}

	@Test
	public void aMessageIsDeliveredReadEditedAndDeletedAndStaysInTheHistory() throws Exception {
		// bob reads a moment after the message arrived, once his client has sent the delivery report. The
		// edit and the second note reach him close together, and each push is handled on a thread of its own
		JobClient.Child bob = start("0", "bob", "await messageReceived type 1 status 1: hello bob", "chat alice",
				"sleep 500", "read", "await messageUpdated", "await messageDeleted");
		bob.await("seen initOk");
		String a = start("0", "alice", "chat bob", "listen", "send hello bob", "await status 4: hello bob",
				"edit hello, bob", "send-to bob second note", "await status 3: second note", "delete").output();
		String b = bob.output();
		int delivered = a.indexOf("\nseen updated type 1 status 3: hello bob\n");
		assertTrue(a, delivered > 0 && a.indexOf("\nseen updated type 1 status 4: hello bob\n") > delivered);
		assertTrue(b, b.contains("\nseen messageUpdated type 1 status 2: hello, bob\n"));
		assertTrue(b, b.contains("\nseen messageDeleted type 1 status 1: second note\n"));
		String again = start("0", "alice", "await sessionUpdated", "chat bob", "history", "search hello").output();
		assertTrue(again, again.contains("\nhistory alice type 1 status 4: hello, bob\n"));
		assertFalse(again, again.contains("second note"));
		assertTrue(again, again.contains("\nsearch Bob Baker: type 1 status 4: hello, bob\n"));
	}
}
