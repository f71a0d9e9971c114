/*
 * A sip: or sips: URI: sip:[user@]host[:port]{;name[=value]}[?name=value{&name=value}]. The user
 * part may carry a password after a colon and is kept as written. An IPv6 host keeps its brackets.
 * Parameters and URI headers keep their order; header values are stored as given (callers escape
 * them).
 */
package com.smile.telephony.sip.address;

import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The text form lives in separate fields rather than in the inherited schemeData, so encode
 * rebuilds the whole URI from user, host, port, parameters and headers each time it is called.
 */
public class SipURI extends URI {

	private String user;

	private String host;

	/**
	 * -1 stands for "no port"; hasPort and encode both test for it, and setPort(-1) clears a port.
	 */
	private int port = -1;

	/**
	 * A name mapped to null is a flag parameter such as lr and is written as ";lr". An empty
	 * string would instead be written as ";name=".
	 */
	private LinkedHashMap parameters = new LinkedHashMap();

	private LinkedHashMap headers = new LinkedHashMap();

	public SipURI() {
		scheme = "sip";
	}

	/**
	 * Parses the text after "scheme:".
	 */
	void parse(String text) throws ParseException {
		int q = text.indexOf('?');
		String main = q == -1 ? text : text.substring(0, q);
		if (q != -1) {
			String[] hs = text.substring(q + 1).split("&");
			for (int i = 0; i < hs.length; i++) {
				int eq = hs[i].indexOf('=');
				// A header without '=' is stored with an empty value, so encode writes it back as
				// "name=".
				if (eq == -1)
					headers.put(hs[i], "");
				else
					headers.put(hs[i].substring(0, eq), hs[i].substring(eq + 1));
			}
		}
		int at = main.indexOf('@');
		if (at != -1) {
			user = main.substring(0, at);
			main = main.substring(at + 1);
		}
		int semi = main.indexOf(';');
		if (semi != -1) {
			String[] ps = main.substring(semi + 1).split(";");
			for (int i = 0; i < ps.length; i++) {
				// Empty segments from ";;" or a trailing ';' are skipped. A repeated name replaces
				// the earlier value but keeps its first position in the map.
				if (ps[i].length() == 0)
					continue;
				int eq = ps[i].indexOf('=');
				if (eq == -1)
					parameters.put(ps[i], null);
				else
					parameters.put(ps[i].substring(0, eq), ps[i].substring(eq + 1));
			}
			main = main.substring(0, semi);
		}
		// This throws ParseException for an empty host or a port that is not a number.
		setHostPort(main);
	}

	/**
	 * Sets host and port from host[:port], where an IPv6 host is written in brackets.
	 */
	void setHostPort(String hostPort) throws ParseException {
		String h = hostPort.trim();
		int colon;
		// For a bracketed IPv6 host, the port colon is searched only after ']', so the colons
		// inside the address are not read as a port. For example, "[::1]:5070" gives host "[::1]"
		// and port 5070.
		if (h.startsWith("[")) {
			int rb = h.indexOf(']');
			if (rb == -1)
				throw new ParseException(hostPort, 0);
			colon = h.indexOf(':', rb);
		} else if (h.indexOf(':') != h.lastIndexOf(':')) {
			// a bare IPv6 literal: bracket it, it has no port
			h = "[" + h + "]";
			// A host with two or more colons and no brackets, such as "::1", becomes "[::1]" with
			// no port parsed.
			colon = -1;
		} else
			colon = h.indexOf(':');
		if (colon != -1) {
			try {
				port = Integer.parseInt(h.substring(colon + 1).trim());
			} catch (NumberFormatException ex) {
				throw new ParseException(hostPort, colon + 1);
			}
			h = h.substring(0, colon);
		}
		// Text such as "" or ":5060" leaves no host and is rejected.
		if (h.length() == 0)
			throw new ParseException(hostPort, 0);
		host = h;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		// An empty user is stored as null, so encode writes no '@'.
		this.user = (user == null || user.length() == 0) ? null : user;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		// Unlike setHostPort, the host is taken as given, so a bare IPv6 address passed here is
		// not bracketed.
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean hasPort() {
		return port != -1;
	}

	public String getParameter(String name) {
		// This returns null both for an absent name and for a flag parameter; the two can only be
		// told apart with a containsKey check such as hasLrParam.
		return (String) parameters.get(name);
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public void removeParameter(String name) {
		parameters.remove(name);
	}

	public String getTransportParam() {
		return getParameter("transport");
	}

	public void setTransportParam(String transport) {
		setParameter("transport", transport);
	}

	public String getMAddrParam() {
		return getParameter("maddr");
	}

	public boolean hasLrParam() {
		// containsKey is needed here because lr is stored with a null value.
		return parameters.containsKey("lr");
	}

	public void setLrParam() {
		parameters.put("lr", null);
	}

	public String getHeader(String name) {
		return (String) headers.get(name);
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public String encode() {
		StringBuffer sb = new StringBuffer(scheme).append(':');
		if (user != null)
			sb.append(user).append('@');
		// The pieces are written in the order scheme:user@host:port;params?headers.
		sb.append(host);
		if (port != -1)
			sb.append(':').append(port);
		for (Iterator it = parameters.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			sb.append(';').append(e.getKey());
			if (e.getValue() != null)
				sb.append('=').append(e.getValue());
		}
		char sep = '?';
		// The separator starts as '?' and the loop's update step turns it into '&' after the first
		// header.
		for (Iterator it = headers.entrySet().iterator(); it.hasNext(); sep = '&') {
			Map.Entry e = (Map.Entry) it.next();
			sb.append(sep).append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/**
	 * User, parameters and headers compare exactly; scheme and host ignore case.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof SipURI))
			return false;
		SipURI u = (SipURI) other;
		// Map.equals ignores order, so ";a=1;b=2" equals ";b=2;a=1". The user is compared with
		// case, while scheme and host are compared without.
		return scheme.equalsIgnoreCase(u.scheme) && port == u.port
				&& (user == null ? u.user == null : user.equals(u.user))
				&& (host == null ? u.host == null : host.equalsIgnoreCase(u.host))
				&& parameters.equals(u.parameters) && headers.equals(u.headers);
	}

	public Object clone() {
		SipURI u = (SipURI) super.clone();
		// The maps are cloned so that changing the copy's parameters or headers leaves the
		// original unchanged.
		u.parameters = (LinkedHashMap) parameters.clone();
		u.headers = (LinkedHashMap) headers.clone();
		return u;
	}
}
