/*
 * Builds real RSA certificates with the running JVM's keytool in a temporary directory. It exports
 * the trusted one into a separate PKCS12 trust store and points the javax.net.ssl trust-store
 * system properties at that store. Class setup runs before either test, so the store and
 * properties are in place before any TrustManager is constructed. Teardown clears the properties
 * so later test classes do not inherit them. One test checks that the store alone decides. The
 * other checks that listing a certificate's CN in acceptedCNs lets that certificate through.
 */
package com.smile.security;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Certificates are made with keytool; the trust store is given by javax.net.ssl.trustStore. */
public class TrustManagerTest {

	/**
	 * Temporary directory holding every keystore and the exported certificate; path resolves names
	 * against it, so it must be set first.
	 */
	private static File dir;
	/**
	 * trusted ends up in trust.p12; untrusted has CN=rogue and sits in a store that is never
	 * imported anywhere.
	 */
	private static X509Certificate trusted, untrusted;

	@BeforeClass
	public static void makeCertificates() throws Exception {
		dir = java.nio.file.Files.createTempDirectory("tm").toFile();
		trusted = makeCert("trusted", "server.p12");
		untrusted = makeCert("rogue", "rogue.p12");
		// The certificate is exported and imported on its own, so trust.p12 holds only the public
		// certificate under alias server, not the private key from server.p12.
		keytool("-exportcert", "-alias", "trusted", "-keystore", path("server.p12"), "-storepass", "changeit",
				"-file", path("server.cer"));
		keytool("-importcert", "-noprompt", "-alias", "server", "-file", path("server.cer"), "-keystore",
				path("trust.p12"), "-storetype", "PKCS12", "-storepass", "changeit");
		System.setProperty("javax.net.ssl.trustStore", path("trust.p12"));
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	@AfterClass
	public static void clearProperties() {
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
		// acceptedCNs is cleared again as a backstop, in addition to the clearing in
		// acceptedCommonNameWidensTrust.
		System.clearProperty("acceptedCNs");
	}

	@Test
	public void trustStoreDecides() throws Exception {
		TrustManager tm = new TrustManager(InetAddress.getLoopbackAddress());
		tm.checkServerTrusted(new X509Certificate[] { trusted }, "RSA");
		try {
			tm.checkServerTrusted(new X509Certificate[] { untrusted }, "RSA");
			fail("untrusted certificate accepted");
		} catch (CertificateException e) {
			assertTrue(e.getMessage(), e.getMessage().toLowerCase().contains("certificate"));
		}
	}

	@Test
	public void acceptedCommonNameWidensTrust() throws Exception {
		// rogue matches the CN given to the untrusted certificate in makeCertificates, so this
		// list is what lets that certificate pass.
		System.setProperty("acceptedCNs", "[alpha, rogue]");
		try {
			new TrustManager(InetAddress.getLoopbackAddress()).checkServerTrusted(new X509Certificate[] { untrusted }, "RSA");
		} finally {
			System.clearProperty("acceptedCNs");
		}
	}

	/**
	 * Generates a 2048-bit RSA key pair, with a certificate valid for two days, under alias cn in
	 * a fresh PKCS12 store. It then loads the store back to return that certificate.
	 */
	private static X509Certificate makeCert(String cn, String store) throws Exception {
		keytool("-genkeypair", "-alias", cn, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn, "-validity",
				"2", "-keystore", path(store), "-storetype", "PKCS12", "-storepass", "changeit");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(path(store))) {
			ks.load(in, "changeit".toCharArray());
		}
		return (X509Certificate) ks.getCertificate(cn);
	}

	private static String path(String name) {
		return new File(dir, name).getPath();
	}

	/**
	 * Runs keytool with stderr merged into stdout. All output is read before waitFor so the child
	 * cannot block on a full pipe. A non-zero exit fails setup with the full command line and
	 * keytool's output.
	 */
	private static void keytool(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0)
			throw new IllegalStateException(String.join(" ", cmd) + ": " + out);
	}
}
