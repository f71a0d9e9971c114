package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 1, sign in and out: the start example (example.SignIn) signs in to the stand-in server in each
 * of ClientConnector's three modes, each in its own JVM with its own user.home and user.
 */
public class SignInJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void signsInSetsStateAndSignsOutInEachMode() throws Exception {
		List<String> log = new CopyOnWriteArrayList<>();
		// Set before the server starts, so no log line is missed; the copy-on-write list lets the
		// test read it while the server may still be adding lines.
		SipService.logHook = log::add;
		Path trust = tmp.getRoot().toPath().resolve("trust.p12");
		String[] users = {"alice", "bob", "carol"};
		List<Process> children = new ArrayList<>();
		List<File> outs = new ArrayList<>();
		try (StandInServer server = new StandInServer(0, Paths.get("stubs/server/users.txt"), trust)) {
			// mode 0 is getInstance(app), 1 getInstance(app, "k") and 2 getInstance(app, "p")
			for (int i = 0; i < 6; i++) {
				// i % 3 picks both the user and the mode: i = 4 runs bob in mode 1 with the
				// password wrong.
				String user = users[i % 3];
				File out = tmp.newFile();
				outs.add(out);
				children.add(new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
						"-Duser.home=" + tmp.newFolder(), "-Djavax.net.ssl.trustStore=" + trust,
						"-Djavax.net.ssl.trustStorePassword=" + StandInServer.TRUSTSTORE_PASSWORD,
						"-cp", System.getProperty("java.class.path"), "example.SignIn", String.valueOf(i % 3),
						"127.0.0.1:" + server.getPort(), user, i < 3 ? user + "-secret" : "wrong")
						.redirectErrorStream(true).redirectOutput(out).start());
			}
			for (int i = 0; i < 6; i++) {
				Process p = children.get(i);
				boolean ended = p.waitFor(120, TimeUnit.SECONDS);
				String out = Files.readString(outs.get(i).toPath());
				assertTrue("mode " + i % 3 + " hangs: " + out, ended);
				String user = users[i % 3];
				if (i < 3) {
					assertEquals(out, 0, p.exitValue());
					assertTrue(out, out.contains("callback initOk()\n"));
					assertTrue(out, out.contains("set state: true, user id: " + user + ", state reported: 2\n"));
					// The unregistration may be logged only after the child has exited, so the log
					// is polled for up to 5 s.
					long end = System.currentTimeMillis() + 5000;
					while (!log.contains("unregistered " + user) && System.currentTimeMillis() < end)
						Thread.sleep(50);
					assertTrue(user + " " + log, log.contains("unregistered " + user));
				} else {
					// With a wrong password the child is expected to exit with 1, never reach
					// initOk, and leave a refused REGISTER in the server log.
					assertEquals(out, 1, p.exitValue());
					assertFalse(out, out.contains("callback initOk()"));
					assertTrue(log.toString(), log.contains("REGISTER " + user + " refused"));
				}
			}
		} finally {
			SipService.logHook = null;
			for (Process p : children)
				p.destroyForcibly();
		}
	}
}
