/*
 * Via: SIP/2.0/transport host[:port] followed by parameters (branch, received, rport, maddr).
 * One hop per list element; a required header. The port is -1 when absent.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.LinkedHashMap;

/**
 * Parses one Via hop into protocol, transport, host and port, and hands any trailing ;parameters
 * to ParametersHeader.parse. encodeBody writes them back in the same order. parse returns the
 * offset past the comma for a list element, or the text length at the end, so a caller can read
 * the next hop from that offset.
 */
public class ViaHeader extends ParametersHeader {

	public static final String NAME = "Via";

	protected String protocol = "SIP/2.0";

	protected String transport;

	protected String host;

	protected int port = -1;

	public ViaHeader() {
		setHeaderName(NAME);
		required = true;
		parameters = new LinkedHashMap();
	}

	protected int parse(String text, int start) throws ParseException {
		int i = start;
		while (i < text.length() && Character.isWhitespace(text.charAt(i)))
			i++;
		// The last '/' before the first blank splits the sent-protocol. In "SIP/2.0/UDP host" the
		// blank is at 11 and the slash at 7, giving protocol "SIP/2.0" and transport "UDP".
		int slash = text.lastIndexOf('/', indexEnd(text, i, " \t"));
		int sp = indexEnd(text, i, " \t");
		// The value is rejected if no slash comes after the start, or if no blank follows the
		// transport, since then no host can follow.
		if (slash <= i || sp >= text.length())
			throw new ParseException(text, i);
		protocol = text.substring(i, slash).replaceAll("[ \t]", "");
		transport = text.substring(slash + 1, sp);
		i = sp;
		while (i < text.length() && Character.isWhitespace(text.charAt(i)))
			i++;
		int end = indexEnd(text, i, ";,");
		String hostPort = text.substring(i, end).trim();
		// For a bracketed host such as "[::1]:5060", the port colon is searched only after ']', so
		// the colons inside the address are skipped.
		int colon = hostPort.startsWith("[") ? hostPort.indexOf(':', hostPort.indexOf(']')) : hostPort.indexOf(':');
		try {
			if (colon != -1) {
				// A non-numeric port such as "host:abc" becomes a ParseException. Without a colon,
				// port keeps its value, which is -1 on a new header.
				port = Integer.parseInt(hostPort.substring(colon + 1).trim());
				hostPort = hostPort.substring(0, colon);
			}
		} catch (NumberFormatException ex) {
			throw new ParseException(text, i);
		}
		if (hostPort.length() == 0 || hostPort.indexOf(' ') != -1)
			throw new ParseException(text, i);
		host = hostPort;
		// An end at the text length means the hop had neither parameters nor a following list
		// element.
		if (end >= text.length())
			return end;
		if (text.charAt(end) == ';')
			return super.parse(text, end + 1);
		return end + 1;
	}

	/** Returns the first index at or after i of a character in chars, or the length. */
	private static int indexEnd(String text, int i, String chars) {
		while (i < text.length() && chars.indexOf(text.charAt(i)) == -1)
			i++;
		return i;
	}

	protected String encodeBody() {
		return protocol + "/" + transport + " " + host + (port != -1 ? ":" + port : "")
				+ super.encodeBody();
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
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

	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public String getBranch() {
		return getParameter("branch");
	}

	public void setBranch(String branch) {
		setParameter("branch", branch);
	}

	public String getReceived() {
		return getParameter("received");
	}

	public void setReceived(String received) {
		setParameter("received", received);
	}

	public boolean hasRport() {
		return hasParameter("rport");
	}

	public int getRport() {
		return getIntParameter("rport");
	}

	public void setRport(int rport) {
		setParameter("rport", String.valueOf(rport));
	}

	public boolean equals(Object other) {
		if (!super.equals(other))
			return false;
		ViaHeader v = (ViaHeader) other;
		return port == v.port && java.util.Objects.equals(host, v.host)
				&& (transport == null ? v.transport == null : transport.equalsIgnoreCase(v.transport));
	}
}
