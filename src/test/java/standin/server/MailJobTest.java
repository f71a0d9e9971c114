package standin.server;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The e-mail job: alice sets, lists and deletes an e-mail channel, then mails dave, who is not her
 * contact, at his address; dave, a JobClient in a child JVM as she is, reads the mail back from
 * the .eml through the stand-in server and marks it read.
 */
public class MailJobTest {
	@ClassRule
	public static JobServer server = new JobServer();

	private static JobClient.Child start(String user, String... steps) throws Exception {
		return server.start("0", user, steps);
	}

	@Test
	public void aMailWithHtmlAndAnAttachmentIsReadBackByItsAddressee() throws Exception {
		byte[] data = new byte[20000];
		new Random(1).nextBytes(data);
		Path sheet = Files.write(server.dir.resolve("sheet.bin"), data);
		JobClient.Child dave = start("dave", "update-info Email=dave@example.org", "await messageReceived type 5", "read-mail", "listen",
				"mail-read", "await updated type 5 status 2");
		dave.await("step await");
		String a = start("alice", "mail-channel Work alice@example.org", "mail-channels", "delete-mail-channel", "mail-channels",
				"mail dave@example.org|Figures|See the figures.|<p>See the <b>figures</b>.</p>|" + sheet, "listen",
				"await updated type 5 status 4").output();
		String d = dave.output();
		assertTrue(a, a.contains("\nchannels [Support, Work]\n") && a.contains("\nchannels [Support]\n"));
		assertTrue(d, d.contains("\nattachment sheet.bin " + JobClient.digest(data) + "\n"));
		assertTrue(d, d.contains("\nmail Figures html true: <p>See the <b>figures</b>.</p>\n"));
	}
}
