package standin.server;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The platform glue jobs: a client started as iOS takes a call through the call screen and the
 * system's audio (native stand-ins callkit and audio); a client started as macOS shows its camera
 * (native stand-in qtc) in the local view. os.arch is given as arm64, as on an iOS device, so the
 * call screen is used on any machine (an x86_64 iOS is a simulator without it). The iOS client turns
 * off AGC, echo cancelling and VAD in its settings, as a user can: with them the audio path's speech
 * processing takes a steady test tone for noise and cuts it up.
 */
public class PlatformGlueJobTest {
	@ClassRule
	public static JobServer server = new JobServer();

	@Test
	public void iosCallIsAnsweredAndEndedOnTheCallScreenWithSoundBothWays() throws Exception {
		List<String> ios = new ArrayList<>(server.sound("bob", 1100));
		ios.addAll(List.of("-Dos.name=iOS", "-Dos.arch=arm64", "-Dstandin.callkit=1000,4000"));
		JobClient.Child bob = server.signedIn("1", "bob", ios, "settings AGC IN=false,AGC OUT=false,AEC=false,VAD=false",
				"await state 2", "await state 3", "await state 0", "sleep 1000");
		String a = server.start("1", "alice", server.sound("alice", 700), "call bob", "await state 3", "await state 0",
				"sleep 1000").output();
		String b = bob.output();
		assertTrue(b, b.matches("(?s).*\ncallkit incomingCall uuid=(\\S+) .*\ncallkit user answers \\1\n"
				+ ".*\nseen line line1 state 3 alice.*\ncallkit user ends \\1\n.*\nseen line line1 state 0.*"));
		assertTrue(a, a.contains("\nseen line line1 state 0"));
		assertTrue("bob hears alice", JobClient.heard(server.speaker("bob"), 700) >= 4);
		assertTrue("alice hears bob", JobClient.heard(server.speaker("alice"), 1100) >= 4);
	}

	@Test
	public void macCameraListsItsFormatsAndFeedsTheLocalView() throws Exception {
		String out = server.start("1", "alice", List.of("-Dos.name=macOS"), "local-view 352x288", "await local frames",
				"sleep 2000", "frames local").output();
		assertTrue(out, out.contains("\ncamera formats [1280x720, 640x480, 352x288, 320x240]\n"));
		assertTrue(out, out.contains("\nlocal frames 352x288 ffff00\n"));
		Matcher m = Pattern.compile("\nlocal shown (\\d+) moving\n").matcher(out);
		assertTrue(out, m.find());
		int frames = Integer.parseInt(m.group(1)); // 15 a second
		assertTrue(frames + " frames", frames >= 15 && frames <= 40);
	}
}
