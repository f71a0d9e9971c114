/*
 * Runs FileLoader against a local HTTPS server for a blocking upload, blocking downloads and an
 * asynchronous load, and runs HttpRequest against a raw socket server that never closes the
 * connection. The first test changes three JVM system properties and restores them in finally,
 * because they are global to the whole test run.
 */
package smile.cti.client;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import smile.web.client.HttpRequest;
import standin.server.StandInServer;

public class FileLoaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void uploadsAndDownloadsFilesOverHttps() throws Exception {
		File trust = new File(tmp.getRoot(), "trust.p12");
		// The old values are kept so that restore can put each one back, or clear it if it was
		// unset.
		String home = System.getProperty("user.home"), store = System.getProperty("javax.net.ssl.trustStore"),
				pw = System.getProperty("javax.net.ssl.trustStorePassword");
		// Port 0 picks a free port; the same trust.p12 path is then set as the JVM trust store, so
		// the client can make TLS connections to this server.
		try (StandInServer server = new StandInServer(0, Paths.get("stubs/server/users.txt"), trust.toPath())) {
			System.setProperty("javax.net.ssl.trustStore", trust.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.TRUSTSTORE_PASSWORD);
			System.setProperty("user.home", tmp.getRoot().getPath());
			final CountDownLatch loaded = new CountDownLatch(1);
			// fileLoaded is overridden to release the latch, which is how the test learns that the
			// asynchronous load has finished.
			ServiceManager service = new ServiceManager(null) {
				protected void fileLoaded(FileInfo fileInfo) {
					loaded.countDown();
				}
			};
			FileLoader loader = new FileLoader(service, 1);
			loader.setServer("127.0.0.1:" + server.getPort(), null);
			loader.setUsername("alice");
			loader.setPassword("alice-secret");
			File file = tmp.newFile("note 1.txt");
			Files.writeString(file.toPath(), "twelve bytes");
			FileInfo upload = new FileInfo();
			// putFile returns the HTTP status, and the upload's FileInfo counts all 12 bytes of
			// twelve bytes.
			assertEquals(200, loader.putFile("note 1.txt", file, upload));
			assertEquals(12, upload.getLoadedBytes());

			File copy = new File(tmp.getRoot(), "copy.txt");
			// The download name is the username, a hyphen and the uploaded name, which the test
			// expects the server to store it under.
			assertEquals(200, loader.getFile("alice-note 1.txt", copy, null, new HashMap()));
			assertEquals("twelve bytes", Files.readString(copy.toPath()));
			// A file that does not exist returns 404, not an exception.
			assertEquals(404, loader.getFile("alice-none.txt", new File(tmp.getRoot(), "none"), null, new HashMap()));

			FileInfo download = new FileInfo();
			File target = new File(tmp.getRoot(), "loaded.txt");
			// load returns before the transfer finishes; the await that follows waits at most 10
			// seconds for fileLoaded.
			loader.load("alice-note 1.txt", target, download);
			assertTrue(loaded.await(10, TimeUnit.SECONDS));
			assertTrue(download.isLoaded());
			assertEquals(target, download.getFile());
			// Once done, the target no longer counts as loading.
			assertFalse(loader.isLoading(target));
			assertEquals(12, download.getLoadedBytes());
		} finally {
			restore("user.home", home);
			restore("javax.net.ssl.trustStore", store);
			restore("javax.net.ssl.trustStorePassword", pw);
		}
	}

	/** Header names are case-insensitive: a body whose length comes in "content-length" is read to that length on a kept-alive connection. */
	@Test
	public void aLengthInALowerCaseHeaderEndsTheDownload() throws Exception {
		// The server listens on a free loopback port with a backlog of one, enough for the single
		// request.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture.runAsync(() -> {
				try (Socket s = server.accept()) {
					// The loop after this reads request lines until the blank line that ends the
					// headers.
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					while (!in.readLine().isEmpty());
					// The length is given only in a lower-case header, with no connection close,
					// so the client must stop after five bytes rather than wait for end of stream.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\ncontent-length: 5\r\n\r\nhello".getBytes(StandardCharsets.ISO_8859_1));
					in.readLine(); // the connection stays open until the client closes it
				} catch (Exception e) {
				}
			});
			File file = new File(tmp.getRoot(), "hello.txt");
			HttpRequest request = new HttpRequest("http://127.0.0.1:" + server.getLocalPort() + "/hello.txt");
			// The request runs on another thread with a 5-second limit, so a client that keeps
			// reading fails the test instead of hanging it; an exception maps to -1.
			assertEquals(200, (int) CompletableFuture.supplyAsync(() -> {
				try {
					return request.get(file);
				} catch (Exception e) {
					return -1;
				}
			}).get(5, TimeUnit.SECONDS));
			// Closing the request ends the connection, which lets the server's last readLine
			// return.
			request.close();
			assertEquals("hello", Files.readString(file.toPath()));
		}
	}

	private static void restore(String key, String value) {
		// An unset property is cleared, because setProperty does not accept a null value.
		if (value == null) System.clearProperty(key);
		else System.setProperty(key, value);
	}
}
