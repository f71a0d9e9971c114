package standin.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The job of call history, recordings and activities: alice calls bob twice (answered and recorded,
 * then unanswered), each a JobClient in a child JVM; both get the call records, alice searches and
 * removes them, downloads a recording the stand-in server keeps, and makes and closes an activity.
 */
public class CallHistoryJobTest {
	@ClassRule
	public static JobServer server = new JobServer();

	private static JobClient.Child start(String user, String... steps) throws Exception {
		return server.start("1", user, steps);
	}

	private static boolean has(String out, String regex) {
		return Pattern.compile(regex).matcher(out).find();
	}

	@Test
	public void callsAreRecordedFoundAndRemovedAndActivitiesKept() throws Exception {
		Path record = Files.createDirectories(server.server.files().resolve("records")).resolve("greeting.wav");
		JobClient.tone(record, 440, 1);
		// the second call may ring on line2 before line1 has left the first: bob awaits it after state 3
		JobClient.Child bob = start("bob", "await state 2", "answer", "await state 3", "await state 2",
				"await \"cause\":19", "call-history");
		bob.await("seen initOk");
		String a = start("alice", "call bob", "await state 3", "record-call true", "await recording line1 true",
				"transcribe-call true", "await transcription line1 true", "sleep 1000", "drop", "await state 0",
				"sleep 500", "call bob", "sleep 2000", "drop", "await \"cause\":19", "call-history", "find-calls 102",
				"remove-call-history bob", "call-history", "get-record greeting.wav", "await record ended",
				"activity-lists", "activity-create bob Call back about the quote", "activities bob", "activity-close bob",
				"activities bob").output();
		String b = bob.output();
		assertTrue(b, b.contains("\nseen recording line1 true\n") && b.contains("\nseen transcription line1 true\n"));
		assertTrue(a, has(a, "\nseen messageReceived type 8 status 6: (?=[^\n]*\"file\":\"records/)(?=[^\n]*\"cause\":16)"));
		assertTrue(a, has(a, "\nseen messageReceived type 8 status 6: [^\n]*\"cause\":19"));
		assertTrue(b, has(b, "\nseen messageReceived type 8 status 5: (?=[^\n]*\"cause\":16)(?![^\n]*\"duration\":0)"));
		assertTrue(b, has(b, "\nseen messageReceived type 8 status 12: [^\n]*\"cause\":19"));
		assertTrue(b, b.contains("\ncall history Alice Archer: type 8 status 12: "));
		assertTrue(a, a.contains("\ncall history Bob Baker: type 8 status 6: ") && a.contains("\nfound call Bob Baker: type 8 status 6: "));
		assertTrue(a, a.contains("\ncall history 0\n"));
		Matcher loaded = Pattern.compile("\nrecord ended (.*) null\n").matcher(a);
		assertTrue(a, loaded.find());
		assertArrayEquals(Files.readAllBytes(record), Files.readAllBytes(Path.of(loaded.group(1))));
		assertTrue(a, a.contains("\ntags [customer, supplier, vip] subjects [Call back, Send a quote]\n"));
		int open = a.indexOf("\nactivity comment Call back about the quote owner Alice Archer open\n");
		assertTrue(a, open > 0 && a.indexOf("\nactivity comment Call back about the quote owner Alice Archer closed\n") > open);
	}
}
