package standin.server;

import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The job of the requests before sign-in: frank, a JobClient in a child JVM, finds a login and signs
 * up with the code the server sends (to its server.log here) and then signs in; alice, in another, posts a
 * QR code to the vendor's support host (pointed at the stand-in's second listener on 443 through
 * jdk.net.hosts.file), lets her terminal in through the login option's page and signs in with the
 * terminal password authWithService gets.
 */
public class RequestsBeforeSignInJobTest {
	@ClassRule
	public static JobServer server = new JobServer(443);

	/** The line that starts with prefix, or "" */
	private static String line(String text, String prefix) {
		for (String l : text.split("\n"))
			if (l.startsWith(prefix))
				return l;
		return "";
	}

	@Test
	public void signUpFindLoginSignInWithServiceAndQRCode() throws Exception {
		Path hosts = Files.writeString(server.dir.resolve("hosts"), "127.0.0.1 shell.vendor.example\n");
		Path code = Files.write(server.dir.resolve("code.png"), new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		JobClient.Child frank = server.start("1", "frank", List.of(), "find-login alice",
				"find-login stranger", "signup login=frank passw=frank-secret name=Frank", "signup-code", "signin");
		JobClient.Child alice = server.start("2", "alice",
				List.of("-Djdk.net.hosts.file=" + hosts), "qrcode " + code, "login-options", "browse alice alice-secret",
				"auth-with-service", "init");
		String sent = null;
		for (long end = System.currentTimeMillis() + 60000; sent == null && System.currentTimeMillis() < end; Thread.sleep(100))
			for (String l : server.log)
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
		assertTrue(server.log.toString(), server.log.stream().anyMatch(l -> l.startsWith("registered frank at ")));
		assertTrue(a, line(a, "qrcode {").contains("file=code.png") && line(a, "qrcode {").contains("size=7"));
		assertTrue(server.log.toString(), server.log.contains("POST support/getQRCodeInfo on port 443"));
		assertTrue(a, a.contains("\nauthWithService done\n") && a.contains("\nseen initOk\n"));
		assertTrue(server.log.toString(), server.log.contains("terminal alice-terminal let in by alice"));
	}
}
