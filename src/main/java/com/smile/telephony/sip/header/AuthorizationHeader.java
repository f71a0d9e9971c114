/*
 * Authorization: the credentials of a request. Digest credentials are comma separated
 * name=value pairs; the values are kept without quotes and quoted again when written, except
 * algorithm, qop and nc. Basic credentials are base64(username:password). Proxy-Authorization has
 * the same form.
 */
package com.smile.telephony.sip.header;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthorizationHeader extends ParametersHeader {

	public static final String NAME = "Authorization";

	protected String scheme;

	/**
	 * The password is used only by the Basic scheme. It is never a parameter, so Digest output
	 * never contains it.
	 */
	protected String password;

	public AuthorizationHeader() {
		setHeaderName(NAME);
		// Insertion order is kept, so parameters are written back in the order they were parsed or
		// set.
		parameters = new LinkedHashMap();
	}

	protected int parse(String text, int start) throws ParseException {
		int i = start;
		while (i < text.length() && Character.isWhitespace(text.charAt(i)))
			i++;
		// The scheme is the first run of non-whitespace characters; text that is empty or only
		// whitespace is rejected.
		int sp = i;
		while (sp < text.length() && !Character.isWhitespace(text.charAt(sp)))
			sp++;
		if (sp == i)
			throw new ParseException(text, i);
		scheme = text.substring(i, sp);
		if (scheme.equalsIgnoreCase("Basic")) {
			String plain;
			try {
				// Invalid base64 raises an exception, which is caught and turned into
				// ParseException.
				plain = new String(Base64.getDecoder().decode(text.substring(sp).trim()), "UTF-8");
			} catch (Exception ex) {
				throw new ParseException(text, sp);
			}
			int colon = plain.indexOf(':');
			if (colon == -1)
				throw new ParseException(text, sp);
			setParameter("username", plain.substring(0, colon));
			// The decoded text is split at the first colon only, so the password may itself
			// contain colons.
			password = plain.substring(colon + 1);
			return text.length();
		}
		return parseAuthParameters(this, text, sp);
	}

	/**
	 * Reads name=value pairs separated by commas; quoted values lose their quotes.
	 */
	static int parseAuthParameters(ParametersHeader h, String text, int start) throws ParseException {
		int i = start;
		while (i < text.length()) {
			// indexOfUnquoted keeps a comma inside a quoted value from ending the pair.
			int end = indexOfUnquoted(text, ',', i);
			if (end == -1)
				end = text.length();
			String pair = text.substring(i, end).trim();
			if (pair.length() > 0) {
				int eq = pair.indexOf('=');
				// A pair with no '=' or with nothing before it is rejected.
				if (eq < 1)
					throw new ParseException(text, i);
				String value = pair.substring(eq + 1).trim();
				// Only a value quoted at both ends loses its quotes; escapes inside the value are
				// left as they are. For example, username="u1" is stored as u1 and nc=00000001
				// stays unchanged.
				if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
					value = value.substring(1, value.length() - 1);
				h.setParameter(pair.substring(0, eq).trim(), value);
			}
			// Skipping past the comma moves i beyond the text's length after the last pair, which
			// ends the loop.
			i = end + 1;
		}
		return text.length();
	}

	/**
	 * Writes "scheme name=value, ..." quoting every value except the names in bare.
	 */
	static String encodeAuthParameters(String scheme, ParametersHeader h, String bare) {
		StringBuffer sb = new StringBuffer(scheme);
		String sep = " ";
		for (Iterator it = h.parameters.entrySet().iterator(); it.hasNext(); sep = ", ") {
			Map.Entry e = (Map.Entry) it.next();
			String name = (String) e.getKey();
			sb.append(sep).append(name).append('=');
			// The bare list is comma-delimited so that only whole names match; "cnonce" does not
			// match ",nc,". Names are lowercased first, so the bare list must be written in
			// lowercase.
			if (bare.indexOf("," + name.toLowerCase() + ",") != -1)
				sb.append(e.getValue());
			else
				sb.append('"').append(e.getValue()).append('"');
		}
		return sb.toString();
	}

	protected String encodeBody() {
		if ("Basic".equalsIgnoreCase(scheme)) {
			// Only username and password go into Basic credentials; any other parameters are
			// dropped.
			String plain = getParameter("username") + ":" + password;
			return scheme + " " + Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
		}
		return encodeAuthParameters(scheme, this, ",algorithm,qop,nc,");
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getUsername() {
		return getParameter("username");
	}

	public void setUsername(String username) {
		setParameter("username", username);
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getURI() {
		return getParameter("uri");
	}

	public void setURI(String uri) {
		setParameter("uri", uri);
	}

	public String getRealm() {
		return getParameter("realm");
	}

	public void setRealm(String realm) {
		setParameter("realm", realm);
	}

	public String getNonce() {
		return getParameter("nonce");
	}

	public void setNonce(String nonce) {
		setParameter("nonce", nonce);
	}

	public void setOpaque(String opaque) {
		setParameter("opaque", opaque);
	}

	public void setAlgorithm(String algorithm) {
		setParameter("algorithm", algorithm);
	}

	public void setQop(String qop) {
		setParameter("qop", qop);
	}

	public void setCNonce(String cnonce) {
		setParameter("cnonce", cnonce);
	}

	/**
	 * Written as eight hex digits.
	 */
	public void setNonceCount(int count) {
		// For example, 1 gives "00000001" and 255 gives "000000ff".
		setParameter("nc", String.format("%08x", count));
	}

	public String getResponse() {
		return getParameter("response");
	}

	public void setResponse(String response) {
		setParameter("response", response);
	}

	public boolean equals(Object other) {
		// The scheme is compared with case, and the password takes no part in equality.
		return super.equals(other)
				&& java.util.Objects.equals(scheme, ((AuthorizationHeader) other).scheme);
	}
}
