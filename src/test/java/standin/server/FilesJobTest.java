package standin.server;

import static org.junit.Assert.assertFalse;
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
 * The job of files and avatars: alice sends bob a file and sets her picture, bob, a JobClient in
 * a child JVM as she is, downloads both through the stand-in server; alice lists her stored files
 * and deletes the one she sent.
 */
public class FilesJobTest {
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

	private static Path random(String name, int size) throws Exception {
		byte[] data = new byte[size];
		new Random(size).nextBytes(data);
		return Files.write(dir.resolve(name), data);
	}

	@Test
	public void aFileAndAnAvatarOfAliceReachBobWithTheirBytes() throws Exception {
		Path report = random("report.bin", 20000), face = random("face.png", 3000);
		JobClient.Child bob = start("bob", "await messageReceived type 2", "load-file", "await contactImageChanged Alice Archer",
				"avatar-of alice", "chat alice", "listen", "send thanks", "await status 3: thanks");
		bob.await("seen initOk");
		String a = start("alice", "chat bob", "listen", "send-file " + report, "await updated type 2 status 3", "avatar " + face,
				"files alice", "delete-file report.bin", "files alice", "await messageReceived type 1 status 1: thanks").output();
		String b = bob.output();
		assertTrue(b, b.contains("\nseen messageReceived type 2 status 1: alice-report.bin\n"));
		assertTrue(b, b.contains("\nloaded " + JobClient.digest(report.toFile()) + "\n"));
		assertTrue(b, b.contains("\navatar of alice " + JobClient.digest(face.toFile()) + "\n"));
		int listed = a.indexOf("\nfile report.bin of alice 20000 bytes\n");
		assertTrue(a, listed > 0);
		assertFalse(a, a.indexOf("\nfile report.bin", listed + 1) > 0);
	}
}
