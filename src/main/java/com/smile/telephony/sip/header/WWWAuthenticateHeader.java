/*
 * WWW-Authenticate: a challenge, "Digest realm=\"x\", nonce=\"y\", qop=\"auth\", algorithm=MD5".
 * Commas inside quotes do not separate parameters; values are kept without quotes.
 * Proxy-Authenticate has the same form.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.LinkedHashMap;

/**
 * Reads a challenge as a scheme word followed by auth parameters.
 * AuthorizationHeader.parseAuthParameters stores the parameters in the insertion-ordered map, and
 * encodeAuthParameters writes them back after the scheme. equals adds the scheme to
 * ParametersHeader's comparison.
 */
public class WWWAuthenticateHeader extends ParametersHeader {

	public static final String NAME = "WWW-Authenticate";

	protected String scheme;

	public WWWAuthenticateHeader() {
		setHeaderName(NAME);
		parameters = new LinkedHashMap();
	}

	protected int parse(String text, int start) throws ParseException {
		int i = start;
		while (i < text.length() && Character.isWhitespace(text.charAt(i)))
			i++;
		int sp = i;
		while (sp < text.length() && !Character.isWhitespace(text.charAt(sp)))
			sp++;
		// Text that is empty or only blanks has no scheme, so it is rejected at the first
		// non-blank offset.
		if (sp == i)
			throw new ParseException(text, i);
		scheme = text.substring(i, sp);
		// Parameter parsing starts at the blank after the scheme, and its returned offset is where
		// this header ends.
		return AuthorizationHeader.parseAuthParameters(this, text, sp);
	}

	protected String encodeBody() {
		return AuthorizationHeader.encodeAuthParameters(scheme, this, ",algorithm,stale,");
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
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

	public String getOpaque() {
		return getParameter("opaque");
	}

	public String getAlgorithm() {
		return getParameter("algorithm");
	}

	public String getQop() {
		return getParameter("qop");
	}

	public boolean equals(Object other) {
		return super.equals(other)
				&& java.util.Objects.equals(scheme, ((WWWAuthenticateHeader) other).scheme);
	}
}
