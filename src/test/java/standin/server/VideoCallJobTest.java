package standin.server;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The video-call job: alice and bob, each a JobClient in a child JVM with the stand-in camera, call
 * each other with video; each far picture reaches a counting pane. Alice's screen is a virtual
 * display (Xvfb, 1024x768) for the screen share.
 */
public class VideoCallJobTest {
	@ClassRule
	public static JobServer server = new JobServer();
	private static Process display;
	private static String displayName;

	@BeforeClass
	public static void startDisplay() throws Exception {
		display = new ProcessBuilder("Xvfb", "-displayfd", "1", "-screen", "0", "1024x768x24").start();
		displayName = ":" + new BufferedReader(new InputStreamReader(display.getInputStream())).readLine().trim();
	}

	@AfterClass
	public static void stopDisplay() {
		display.destroy();
	}

	private static JobClient.Child start(String user, String... steps) throws Exception {
		return server.start("1", user, List.of("DISPLAY=" + displayName), steps);
	}

	/** bob, called by alice: started first and signed in */
	private static JobClient.Child bob(String... steps) throws Exception {
		return server.signedIn("1", "bob", List.of("DISPLAY=" + displayName), steps);
	}

	@Test
	public void framesOfEachCameraThenTheSharedScreenReachTheFarPane() throws Exception {
		JobClient.Child bob = bob("video-setup", "await state 2", "answer-video", "await remote frames 640x480",
				"await remote frames 1024x768", "await remote frames 640x480", "await state 0");
		String a = start("alice", "video-setup", "video-call bob", "await remote frames 640x480",
				"desktop true", "sleep 3000", "desktop false", "sleep 3000", "drop", "await state 0", "sleep 1500").output();
		bob.output();
		assertTrue(a, a.contains("\ncamera formats [640x480, 352x288, 320x240, 176x144]\n"));
	}

	@Test
	public void anH263CallSendsFrames() throws Exception {
		JobClient.Child bob = bob("video-codec 1", "video-setup", "await state 2", "answer-video",
				"await remote frames 352x288", "await state 0");
		// alice keeps the call a while: bob's frames can reach her before hers reach him
		start("alice", "video-codec 1", "video-setup", "video-call bob", "await remote frames 352x288",
				"sleep 2000", "drop", "await state 0", "sleep 1500").output();
		bob.output();
	}
}
