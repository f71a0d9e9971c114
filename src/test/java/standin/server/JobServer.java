package standin.server;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * The job tests' stand-in server, a JUnit rule (for a class or a test): started on a free port with
 * a folder of its own (dir), updates in dir/updates, its log lines collected; it starts the tests'
 * clients, JobClients in child JVMs.
 */
public class JobServer extends ExternalResource {
	final List<String> log = new CopyOnWriteArrayList<>();
	private final int supportPort;
	Path dir, trust;
	StandInServer server;

	JobServer() {
		this(-1);
	}

	/** With the second listener, for the support host, on supportPort. */
	JobServer(int supportPort) {
		this.supportPort = supportPort;
	}

	protected void before() throws Throwable {
		dir = Files.createTempDirectory("jobs");
		trust = dir.resolve("trust.p12");
		SipService.logHook = log::add;
		server = new StandInServer(0, Path.of("stubs/server/users.txt"), trust, dir.resolve("updates"), supportPort);
	}

	protected void after() {
		SipService.logHook = null;
		server.close();
		try (Stream<Path> walk = Files.walk(dir)) {
			walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (Exception e) {
		}
	}

	JobClient.Child start(String mode, String user, String... steps) throws Exception {
		return start(mode, user, List.of(), steps);
	}

	/** props: options of the client's JVM ("-Dkey=value") or variables of its environment ("NAME=value"). */
	JobClient.Child start(String mode, String user, List<String> props, String... steps) throws Exception {
		return JobClient.start(dir, server.getPort(), trust, mode, user, props, steps);
	}

	JobClient.Child start(String mode, String user, String password, List<String> props, String... steps)
			throws Exception {
		return JobClient.start(dir, server.getPort(), trust, mode, user, password, props, steps);
	}

	/** Starts a client and returns once it has signed in (one that is called must be registered first). */
	JobClient.Child signedIn(String mode, String user, List<String> props, String... steps) throws Exception {
		JobClient.Child c = start(mode, user, props, steps);
		c.await("seen initOk");
		return c;
	}

	/** The options for a user's sound card: the microphone plays a tone, the speaker writes speaker(user). */
	List<String> sound(String user, double micHz) throws Exception {
		return List.of("-Dstandin.sound.capture=" + JobClient.tone(dir.resolve(user + "-mic.wav"), micHz, 40),
				"-Dstandin.sound.playback=" + speaker(user));
	}

	Path speaker(String user) {
		return dir.resolve(user + "-speaker.wav");
	}
}
