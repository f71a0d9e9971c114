package standin.server;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The e-mail job: alice sets, lists and deletes an e-mail channel, then mails dave, who is not her
 * contact, at his address; dave, a JobClient in a child JVM as she is, reads the mail back from
 * the .eml through the stand-in server and marks it read.
 */
public class MailJobTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static StandInServer server;
	private static Path dir, trust;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = tmp.getRoot().toPath();
		trust = dir.resolve("trust.p12");
		server = new StandInServer(0, Path.of("stubs/server/users.txt"), trust);
	}

	@AfterClass
	public static void stopServer() {
		server.close();
	}

	private static JobClient.Child start(String user, String... steps) throws Exception {
		return JobClient.start(dir, server.getPort(), trust, "0", user, List.of(), steps);
	}

	@Test
	public void aMailWithHtmlAndAnAttachmentIsReadBackByItsAddressee() throws Exception {
		byte[] data = new byte[20000];
		new Random(1).nextBytes(data);
		Path sheet = Files.write(dir.resolve("sheet.bin"), data);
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
