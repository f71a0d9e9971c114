package standin.server;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The push entry points of a mobile app: bob's app sets its device token and is ended; alice texts
 * him and calls him through their session; the server logs the pushes it would send and holds the
 * call. The test plays the push service: it starts bob's app again with the pushed message
 * (setIncomingMessage) and the pushed call (setIncomingCall), which signs in with the stored
 * credentials, receives the held call and answers it.
 */
public class PushJobTest {
	@ClassRule
	public static JobServer server = new JobServer();

	/** The first log line starting with text, waiting up to 30 s. */
	private static String logged(String text) throws Exception {
		for (int i = 0; i < 300; i++, Thread.sleep(100))
			for (String line : server.log)
				if (line.startsWith(text))
					return line;
		throw new AssertionError("not logged: " + text + " in " + server.log);
	}

	@Test
	public void aHeldCallReachesTheWokenAppAndAPushedMessageIsReportedDelivered() throws Exception {
		// bob's app: its folder is kept between its runs; it keeps its objects 3 s after a change
		List<String> app = List.of("-Duser.home=" + Files.createTempDirectory(server.dir, "bob-app"), "-Djob.save=true");
		String b1 = server.start("1", "bob", app, "send-to alice hi alice",
				"token fcm bob-token 1", "network-changed", "await stateChanged 0", "await stateChanged 1", "sleep 4500", "exit")
				.output();
		JobClient.Child alice = server.start("1", "alice", List.of(),
				"send-to bob are you there", "listen", "sleep 1000", "push-call bob", "await state 3", "sleep 1500", "drop",
				"await state 0", "sleep 1000");
		logged("push to bob (token bob-token): call from alice");
		String pushed = logged("push to bob (token bob-token): message ").replaceFirst(".*?: message ", "");
		String b2 = server.start("1", "bob", app, "incoming-message " + pushed,
				"incoming-call alice Alice Archer", "await state 2", "answer", "await state 3", "await state 0").output();
		String a = alice.output();
		int held = server.log.indexOf("push to bob (token bob-token): call from alice");
		// registered at sign-in and again after the network change
		assertTrue(b1 + server.log, server.log.subList(0, held).stream().filter(l -> l.startsWith("registered bob")).count() == 2);
		// shown from the push, before the sign-in brings it
		int shown = b2.indexOf("\nseen messageReceived type 1 status 1: are you there\n");
		assertTrue(b2, shown > 0 && shown < b2.indexOf("\nseen initOk\n"));
		assertTrue(a, a.contains("\nseen updated type 1 status 3: are you there\n"));
		assertTrue(a, a.matches("(?s).*\nseen line line1 state 3 P\\w+ parties 1\n.*"));
		assertTrue(b2, b2.contains("\nseen line line1 state 3 alice parties 1\n"));
		assertTrue(server.log.toString(), held >= 0 && server.log.subList(held, server.log.size()).stream()
				.anyMatch(l -> l.startsWith("registered bob")) && server.log.indexOf("INVITE alice -> bob") > held);
	}
}
