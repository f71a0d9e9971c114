package standin.server;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The video-call job: alice and bob, each a JobClient in a child JVM with the stand-in camera, call
 * each other with video; each far picture reaches a counting pane. Alice's screen is a virtual
 * display (Xvfb, 1024x768) for the screen share.
 */
public class VideoCallJobTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	private static StandInServer server;
	private static Process display;
	private static Path dir, trust;
	private static String displayName;

	@BeforeClass
	public static void start() throws Exception {
		dir = tmp.getRoot().toPath();
		trust = dir.resolve("trust.p12");
		server = new StandInServer(0, Path.of("stubs/server/users.txt"), trust);
		display = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24").start();
		displayName = ":" + new BufferedReader(new InputStreamReader(display.getInputStream())).readLine().trim();
	}

	@AfterClass
	public static void stop() {
		server.close();
		display.destroy();
	}

	private static JobClient.Child start(String user, String... steps) throws Exception {
		return JobClient.start(dir, server.getPort(), trust, "1", user, List.of("DISPLAY=" + displayName), steps);
	}

	@Test
	public void framesOfEachCameraThenTheSharedScreenReachTheFarPane() throws Exception {
		JobClient.Child bob = start("bob", "video-setup", "await state 2", "answer-video", "await remote frames 640x480",
				"await remote frames 1024x768", "await remote frames 640x480", "await state 0");
		String a = start("alice", "video-setup", "video-call bob", "await remote frames 640x480",
				"desktop true", "sleep 3000", "desktop false", "sleep 3000", "drop", "await state 0", "sleep 1500").output();
		bob.output();
		assertTrue(a, a.contains("\ncamera formats [640x480, 352x288, 320x240, 176x144]\n"));
	}

	@Test
	public void anH263CallSendsFrames() throws Exception {
		JobClient.Child bob = start("bob", "video-codec 1", "video-setup", "await state 2", "answer-video",
				"await remote frames 352x288", "await state 0");
		start("alice", "video-codec 1", "video-setup", "video-call bob", "await remote frames 352x288",
				"drop", "await state 0", "sleep 1500").output();
		bob.output();
	}
}
