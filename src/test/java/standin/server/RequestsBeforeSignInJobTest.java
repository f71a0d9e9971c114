package standin.server;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The job of the requests before sign-in: frank, a JobClient in a child JVM, finds a login and signs
 * up with the code the server sends (to its log here) and then signs in; alice, in another, posts a
 * QR code to the vendor's support host (pointed at the stand-in's second listener on 443 through
 * jdk.net.hosts.file), lets her terminal in through the login option's page and signs in with the
 * terminal password authWithService gets.
 */
public class RequestsBeforeSignInJobTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static final List<String> log = new CopyOnWriteArrayList<>();
	private static StandInServer server;
	private static Path dir, trust;

	@BeforeClass
	public static void startServer() throws Exception {
		dir = tmp.getRoot().toPath();
		trust = dir.resolve("trust.p12");
		SipService.logHook = log::add;
		server = new StandInServer(0, Path.of("stubs/server/users.txt"), trust, null, 443);
	}

	@AfterClass
	public static void stopServer() {
		SipService.logHook = null;
		server.close();
	}

	/** The line that starts with prefix, or "" */
	private static String line(String text, String prefix) {
		for (String l : text.split("\n"))
			if (l.startsWith(prefix))
				return l;
		return "";
	}

	@Test
	public void signUpFindLoginSignInWithServiceAndQRCode() throws Exception {
		Path hosts = Files.writeString(dir.resolve("hosts"), "127.0.0.1 shell.vendor.example\n");
		Path code = Files.write(dir.resolve("code.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		JobClient.Child frank = JobClient.start(dir, server.getPort(), trust, "1", "frank", List.of(), "find-login alice",
				"find-login stranger", "signup login=frank passw=frank-secret name=Frank", "signup-code", "signin");
		JobClient.Child alice = JobClient.start(dir, server.getPort(), trust, "2", "alice",
				List.of("-Djdk.net.hosts.file=" + hosts), "qrcode " + code, "login-options", "browse alice alice-secret",
				"auth-with-service", "init");
		String sent = null;
		for (long end = System.currentTimeMillis() + 60000; sent == null && System.currentTimeMillis() < end; Thread.sleep(100))
			for (String l : log)
				if (l.startsWith("registration code for frank: "))
					sent = l.substring(l.lastIndexOf(' ') + 1);
		frank.process().getOutputStream().write((sent + "\n").getBytes(StandardCharsets.UTF_8));
		frank.process().getOutputStream().flush();
		String d = frank.output(), a = alice.output();
		assertTrue(d, line(d, "findLogin {").contains("userid=alice"));
		assertTrue(d, d.contains("\nfindLogin {error=Unknown login}\n"));
		assertTrue(d, line(d, "signUp {").contains("code=1"));
		String done = line(d.substring(d.indexOf("step signup-code")), "signUp {");
		assertTrue(d, done.contains("code=0") && done.contains("userid=frank"));
		assertTrue(d, d.contains("\nseen initOk\n"));
		assertTrue(log.toString(), log.stream().anyMatch(l -> l.startsWith("registered frank at ")));
		assertTrue(a, line(a, "qrcode {").contains("file=code.png") && line(a, "qrcode {").contains("size=7"));
		assertTrue(log.toString(), log.contains("POST support/getQRCodeInfo on port 443"));
		assertTrue(a, a.contains("\nauthWithService done\n") && a.contains("\nseen initOk\n"));
		assertTrue(log.toString(), log.contains("terminal alice-terminal let in by alice"));
	}
}
