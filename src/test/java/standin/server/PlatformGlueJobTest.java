package standin.server;

import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The platform glue jobs: a client started as iOS takes a call through the call screen and the
 * system's audio (native stand-ins callkit and audio); a client started as macOS shows its camera
 * (native stand-in qtc) in the local view. os.arch is given as arm64, as on an iOS device, so the
 * call screen is used on any machine (an x86_64 iOS is a simulator without it). The iOS client turns
 * off AGC, echo cancelling and VAD in its settings, as a user can: with them the audio path's speech
 * processing takes a steady test tone for noise and cuts it up.
 */
public class PlatformGlueJobTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** quarter seconds of the user's speaker file in which the tone holds 90 % of the power */
	private static long heard(Path dir, String user, double hz) throws Exception {
		return JobClient.speakerShares(dir.resolve(user + "-speaker.wav"), hz).stream().filter(s -> s > 0.9).count();
	}

	private static List<String> sound(Path dir, String user, double micHz, String... more) throws Exception {
		List<String> props = new java.util.ArrayList<>(List.of(
				"-Dstandin.sound.capture=" + JobClient.tone(dir.resolve(user + "-mic.wav"), micHz, 30),
				"-Dstandin.sound.playback=" + dir.resolve(user + "-speaker.wav")));
		props.addAll(List.of(more));
		return props;
	}

	@Test
	public void iosCallIsAnsweredAndEndedOnTheCallScreenWithSoundBothWays() throws Exception {
		Path dir = tmp.getRoot().toPath(), trust = dir.resolve("trust.p12");
		String a, b;
		try (StandInServer server = new StandInServer(0, Path.of("stubs/server/users.txt"), trust)) {
			JobClient.Child bob = JobClient.start(dir, server.getPort(), trust, "1", "bob",
					sound(dir, "bob", 1100, "-Dos.name=iOS", "-Dos.arch=arm64", "-Dstandin.callkit=1000,4000"),
					"settings AGC IN=false,AGC OUT=false,AEC=false,VAD=false", "await state 2", "await state 3",
					"await state 0", "sleep 1000");
			JobClient.Child alice = JobClient.start(dir, server.getPort(), trust, "1", "alice", sound(dir, "alice", 700),
					"call bob", "await state 3", "await state 0", "sleep 1000");
			a = alice.output();
			b = bob.output();
		}
		assertTrue(b, b.matches("(?s).*\ncallkit incomingCall uuid=(\\S+) .*\ncallkit user answers \\1\n"
				+ ".*\nseen line line1 state 3 alice.*\ncallkit user ends \\1\n.*\nseen line line1 state 0.*"));
		assertTrue(a, a.contains("\nseen line line1 state 0"));
		assertTrue("bob hears alice", heard(dir, "bob", 700) >= 4);
		assertTrue("alice hears bob", heard(dir, "alice", 1100) >= 4);
	}

	@Test
	public void macCameraListsItsFormatsAndFeedsTheLocalView() throws Exception {
		Path dir = tmp.getRoot().toPath(), trust = dir.resolve("trust.p12");
		String out;
		try (StandInServer server = new StandInServer(0, Path.of("stubs/server/users.txt"), trust)) {
			out = JobClient.start(dir, server.getPort(), trust, "1", "alice", List.of("-Dos.name=macOS"),
					"local-view 352x288", "await local frames", "sleep 2000", "frames local").output();
		}
		assertTrue(out, out.contains("\ncamera formats [1280x720, 640x480, 352x288, 320x240]\n"));
		assertTrue(out, out.contains("\nlocal frames 352x288 ffff00\n"));
		Matcher m = Pattern.compile("\nlocal shown (\\d+) moving\n").matcher(out);
		assertTrue(out, m.find());
		int frames = Integer.parseInt(m.group(1)); // 15 a second
		assertTrue(frames + " frames", frames >= 15 && frames <= 40);
	}
}
