package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Rule;
import org.junit.Test;

/**
 * The job of the services and extensions: alice, a JobClient in a child JVM, lists the services of
 * her profile by type, subscribes, creates a meeting, loads the server's update file, sets a service
 * contact and tries to connect a phone number, which the stand-in refuses as unpaid.
 */
public class ServicesJobTest {
	@Rule
	public JobServer server = new JobServer();

	@Test
	public void servicesSubscriptionMeetingUpdatesServiceContactsAndAnUnpaidNumber() throws Exception {
		Path updates = Files.createDirectory(server.dir.resolve("updates")), bin = Files.createDirectory(server.dir.resolve("bin"));
		Files.writeString(updates.resolve("tool.bin"), "update 1");
		String a = server.start("1", "alice", "services", "subscribe calendar",
				"meeting bob", "updates " + bin, "service-contact directory bob",
				"connect-number numbers +15550100200 basic 1234").output();
		assertTrue(a, a.contains("\nservices 1 meetings [Meetings] calendars [Calendar] storage [Storage]\n"));
		assertTrue(a, a.contains("\nredirected to https://calendar.example.org/subscribe\n"));
		assertTrue(a, a.contains("\nmeeting https://meetings.example.org/m/"));
		assertTrue(a, a.contains("\nupdates [tool.bin] loaded true\n"));
		assertEquals("update 1", Files.readString(bin.resolve("tool.bin")));
		assertTrue(a, a.contains("\nserviceContacts [Bob Baker]\n"));
		assertTrue(a, a.contains("\nrefused Not paid\n"));
	}
}
