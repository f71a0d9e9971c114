package standin.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The job of files and avatars: alice sends bob a file and sets her picture, bob, a JobClient in
 * a child JVM as she is, downloads both through the stand-in server; alice lists her stored files
 * and deletes the one she sent.
 */
public class FilesJobTest {
	@ClassRule
	public static JobServer server = new JobServer();

	private static JobClient.Child start(String user, String... steps) throws Exception {
		return server.start("0", user, steps);
	}

	private static Path random(String name, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return Files.write(server.dir.resolve(name), data);
	}

	@Test
	public void aFileAndAnAvatarOfAliceReachBobWithTheirBytes() throws Exception {
		Path report = random("report.bin", 20000), face = random("face.png", 3000);
		JobClient.Child bob = start("bob", "await messageReceived type 2", "load-file", "await contactImageChanged Alice Archer",
				"avatar-of alice", "chat alice", "listen", "send thanks", "await status 3: thanks");
		bob.await("seen initOk");
		// alice deletes the file once bob's thanks tell her he has loaded it, and stays a moment after, so
		// her client sends its delivery report before she leaves
		String a = start("alice", "chat bob", "listen", "send-file " + report, "await updated type 2 status 3", "avatar " + face,
				"files alice", "await messageReceived type 1 status 1: thanks", "delete-file report.bin", "files alice",
				"sleep 500").output();
		String b = bob.output();
		assertTrue(b, b.contains("\nseen messageReceived type 2 status 1: alice-report.bin\n"));
		assertTrue(b, b.contains("\nloaded " + JobClient.digest(report.toFile()) + "\n"));
		assertTrue(b, b.contains("\navatar of alice " + JobClient.digest(face.toFile()) + "\n"));
		int listed = a.indexOf("\nfile report.bin of alice 20000 bytes\n");
		assertTrue(a, listed > 0);
		assertFalse(a, a.indexOf("\nfile report.bin", listed + 1) > 0);
	}
}
