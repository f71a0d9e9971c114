package standin.server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;

/**
 * The own-profile job: alice, a JobClient in a child JVM, changes her name, details, state, options
 * and settings and then her password while bob watches her contact; after that only the new password
 * signs her in, and she deletes that device.
 */
public class ProfileJobTest {
	@Rule
	public JobServer server = new JobServer();

	@Test
	public void othersSeeNameAndStateOptionsFollowAndOnlyTheNewPasswordSignsIn() throws Exception {
		JobClient.Child bob = server.signedIn("2", "bob", List.of(),
				"await contactStatusChanged Alice Smith", "await contactState Alice Smith 2 at lunch");
		String a = server.start("0", "alice", "set-name Alice Smith",
				"update-info Organization=Acme", "state 2 at lunch", "set-options CallWaiting=false", "options",
				"property showavatar=false", "devices", "password alice-secret alice-new").output();
		String b = bob.output();
		JobClient.Child old = server.start("1", "alice", "alice-secret", List.of(), "profile");
		String renewed = server.start("1", "alice", "alice-new", List.of(), "profile",
				"delete-device alice-terminal").output();
		try {
			old.output();
			fail("signed in with the old password");
		} catch (AssertionError e) {
			assertTrue(e.getMessage(), e.getMessage().contains("\nstep failed: ") && server.log.contains("REGISTER alice refused"));
		}
		assertTrue(b, b.contains("\nseen contactStatusChanged Alice Smith status 4\n"));
		assertTrue(b, b.contains("\nseen contactState Alice Smith 2 at lunch\n"));
		assertTrue(a, a.contains("\noptions {CallWaiting=false}\n"));
		assertTrue(a, a.contains("\ndevices [{id=alice-terminal, "));
		assertTrue(renewed, renewed.contains("\nprofile Alice Smith status "));
		assertTrue(server.log.toString(), server.log.contains("registration of alice at alice-terminal dropped"));
	}
}
