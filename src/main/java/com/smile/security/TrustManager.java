package com.smile.security;

import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the certificates of a TLS peer (the server at the given address) with the JDK's default
 * trust managers, so the trust store named by the standard javax.net.ssl.trustStore setting (or
 * the JDK's cacerts) decides. Two system properties, set by ServiceManager from the server
 * profile, widen that check:
 * <ul>
 * <li>noverifycert = "true": the peer chain is not verified;</li>
 * <li>acceptedCNs: a list of common names (separated by commas, semicolons or blanks); a chain
 * the trust store refuses is still accepted when the common name of its end certificate is in the
 * list and the certificate is within its validity period.</li>
 * </ul>
 */
public class TrustManager implements X509TrustManager {

	private final InetAddress address;
	private final X509TrustManager defaultTrustManager;

	public TrustManager(InetAddress address) throws GeneralSecurityException {
		this.address = address;
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		X509TrustManager found = null;
		for (javax.net.ssl.TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				found = (X509TrustManager) tm;
				break;
			}
		}
		if (found == null)
			throw new GeneralSecurityException("no X509 trust manager");
		defaultTrustManager = found;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain, authType, false);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		check(chain, authType, true);
	}

	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}

	private void check(X509Certificate[] chain, String authType, boolean server) throws CertificateException {
		if (chain == null || chain.length == 0)
			throw new CertificateException("No certificate from " + address);
		if (Boolean.parseBoolean(System.getProperty("noverifycert")))
			return;
		try {
			if (server)
				defaultTrustManager.checkServerTrusted(chain, authType);
			else
				defaultTrustManager.checkClientTrusted(chain, authType);
		} catch (CertificateException e) {
			String cn = getCommonName(chain[0]);
			String accepted = System.getProperty("acceptedCNs");
			if (cn != null && accepted != null
					&& Arrays.asList(accepted.split("[\\s,;\\[\\]]+")).contains(cn)) {
				chain[0].checkValidity();
				return;
			}
			throw new CertificateException("Untrusted certificate of " + address
					+ (cn != null ? " (CN=" + cn + ")" : "") + ": " + e.getMessage(), e);
		}
	}

	private static String getCommonName(X509Certificate cert) {
		try {
			LdapName ln = new LdapName(cert.getSubjectX500Principal().getName());
			for (Rdn rdn : ln.getRdns())
				if ("CN".equalsIgnoreCase(rdn.getType()))
					return String.valueOf(rdn.getValue());
		} catch (Exception e) {
		}
		return null;
	}
}
