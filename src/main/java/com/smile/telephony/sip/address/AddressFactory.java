/*
 * Makes URIs and addresses from text or parts. parseURI picks the class by scheme: sip:/sips: give a
 * SipURI, tel: a TelURL, any other scheme a generic URI. createAddress(String) reads a name-addr
 * ("Name" <uri>) or a bare URI, where the whole text, parameters included, is the URI.
 */
package com.smile.telephony.sip.address;

import java.text.ParseException;

public class AddressFactory {

	public AddressFactory() {
	}

	public static URI parseURI(String text) throws ParseException {
		String t = text.trim();
		if (t.startsWith("<") && t.endsWith(">"))
			t = t.substring(1, t.length() - 1).trim();
		int colon = t.indexOf(':');
		if (colon < 1)
			throw new ParseException(text, 0);
		String scheme = t.substring(0, colon);
		String rest = t.substring(colon + 1);
		if (scheme.equalsIgnoreCase("sip") || scheme.equalsIgnoreCase("sips")) {
			SipURI uri = new SipURI();
			uri.setScheme(scheme);
			uri.parse(rest);
			return uri;
		} else if (scheme.equalsIgnoreCase("tel")) {
			if (rest.length() == 0)
				throw new ParseException(text, colon);
			TelURL url = new TelURL();
			url.setScheme(scheme);
			url.parse(rest);
			return url;
		}
		return new URI(scheme, rest);
	}

	/**
	 * @param user user part, null or empty for none
	 * @param host host, possibly with :port (an IPv6 host in brackets)
	 */
	public SipURI createSipURI(String user, String host) throws ParseException {
		SipURI uri = new SipURI();
		uri.setUser(user);
		uri.setHostPort(host);
		return uri;
	}

	public URI createURI(String text) throws ParseException {
		return parseURI(text);
	}

	public Address createAddress(URI uri) {
		Address a = new Address();
		a.setURI(uri);
		return a;
	}

	public Address createAddress(String displayName, URI uri) {
		Address a = createAddress(uri);
		a.setDisplayName(displayName);
		return a;
	}

	public Address createAddress(String text) throws ParseException {
		String t = text.trim();
		int lt = t.indexOf('<');
		if (lt == -1)
			return createAddress(parseURI(t));
		int gt = t.indexOf('>', lt);
		if (gt == -1)
			throw new ParseException(text, lt);
		return createAddress(unquote(t.substring(0, lt)), parseURI(t.substring(lt + 1, gt)));
	}

	/**
	 * Returns a display name without its quotes and escapes, or null when it is empty.
	 */
	public static String unquote(String name) {
		String n = name.trim();
		if (n.length() >= 2 && n.startsWith("\"") && n.endsWith("\""))
			n = n.substring(1, n.length() - 1).replaceAll("\\\\(.)", "$1");
		return n.length() == 0 ? null : n;
	}
}
