package standin.server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The own-profile job: alice, a JobClient in a child JVM, changes her name, details, state, options
 * and settings and then her password while bob watches her contact; after that only the new password
 * signs her in, and she deletes that device.
 */
public class ProfileJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void othersSeeNameAndStateOptionsFollowAndOnlyTheNewPasswordSignsIn() throws Exception {
		List<String> log = new CopyOnWriteArrayList<>();
		SipService.logHook = log::add;
		Path dir = tmp.getRoot().toPath(), trust = dir.resolve("trust.p12");
		try (StandInServer server = new StandInServer(0, Path.of("stubs/server/users.txt"), trust)) {
			int port = server.getPort();
			JobClient.Child bob = JobClient.start(dir, port, trust, "2", "bob", List.of(),
					"await contactStatusChanged Alice Smith", "await contactState Alice Smith 2 at lunch");
			for (int i = 0; i < 600 && !log.contains("RPC bob loadObjects"); i++)
				Thread.sleep(100);
			String a = JobClient.start(dir, port, trust, "0", "alice", List.of(), "set-name Alice Smith",
					"update-info Organization=Acme", "state 2 at lunch", "set-options CallWaiting=false", "options",
					"property showavatar=false", "devices", "password alice-secret alice-new").output();
			String b = bob.output();
			JobClient.Child old = JobClient.start(dir, port, trust, "1", "alice", "alice-secret", List.of(), "profile");
			String renewed = JobClient.start(dir, port, trust, "1", "alice", "alice-new", List.of(), "profile",
					"delete-device alice-terminal").output();
			try {
				old.output();
				fail("signed in with the old password");
			} catch (AssertionError e) {
				assertTrue(e.getMessage(), e.getMessage().contains("\nstep failed: ") && log.contains("REGISTER alice refused"));
			}
			assertTrue(b, b.contains("\nseen contactStatusChanged Alice Smith status 4\n"));
			assertTrue(b, b.contains("\nseen contactState Alice Smith 2 at lunch\n"));
			assertTrue(a, a.contains("\noptions {CallWaiting=false}\n"));
			assertTrue(a, a.contains("\ndevices [{id=alice-terminal, "));
			assertTrue(renewed, renewed.contains("\nprofile Alice Smith status "));
			assertTrue(log.toString(), log.contains("registration of alice at alice-terminal dropped"));
		} finally {
			SipService.logHook = null;
		}
	}
}
