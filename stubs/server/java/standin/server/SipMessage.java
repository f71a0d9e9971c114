package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the communication server the client library talks to (see StandInServer): the SIP
 * message text it reads and writes over the WebSocket, parsed into a first line, headers in their
 * order, and a body.
 */
final class SipMessage
{
	private static final String[][] COMPACT = {{"i", "Call-ID"}, {"m", "Contact"}, {"l", "Content-Length"},
		{"c", "Content-Type"}, {"f", "From"}, {"t", "To"}, {"v", "Via"}, {"k", "Supported"}, {"s", "Subject"}};

	String firstLine;
	final List<String[]> headers = new ArrayList<>();
	byte[] body = new byte[0];

	/** Parses one SIP message; folded header lines are joined, compact header names expanded. */
	static SipMessage parse(byte[] buf)
	{
		int end = indexOf(buf, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		int headEnd = end < 0 ? buf.length : end;
		String head = new String(buf, 0, headEnd, StandardCharsets.UTF_8);
		SipMessage m = new SipMessage();
		String[] lines = head.split("\r\n");
		m.firstLine = lines[0].trim();
		for (int i = 1; i < lines.length; i++) {
			String line = lines[i];
			if ((line.startsWith(" ") || line.startsWith("\t")) && !m.headers.isEmpty()) {
				String[] last = m.headers.get(m.headers.size() - 1);
				last[1] = last[1] + " " + line.trim();
				continue;
			}
			int n = line.indexOf(':');
			if (n > 0)
				m.headers.add(new String[] {fullName(line.substring(0, n).trim()), line.substring(n + 1).trim()});
		}
		int start = end < 0 ? buf.length : end + 4;
		int len = buf.length - start;
		String cl = m.get("Content-Length");
		if (cl != null)
			len = Math.max(0, Math.min(len, Integer.parseInt(cl.trim())));
		m.body = new byte[len];
		System.arraycopy(buf, start, m.body, 0, len);
		return m;
	}

	private static String fullName(String name)
	{
		for (String[] c : COMPACT)
			if (c[0].equalsIgnoreCase(name))
				return c[1];
		return name;
	}

	private static int indexOf(byte[] buf, byte[] pat)
	{
		outer:
		for (int i = 0; i + pat.length <= buf.length; i++) {
			for (int j = 0; j < pat.length; j++)
				if (buf[i + j] != pat[j])
					continue outer;
			return i;
		}
		return -1;
	}

	boolean isRequest()
	{
		return !firstLine.startsWith("SIP/");
	}

	/** The request method, or for a response the method of its CSeq. */
	String method()
	{
		if (isRequest())
			return firstLine.substring(0, firstLine.indexOf(' '));
		String cseq = get("CSeq");
		return cseq == null ? "" : cseq.substring(cseq.trim().lastIndexOf(' ') + 1).trim();
	}

	int status()
	{
		return Integer.parseInt(firstLine.split(" ")[1]);
	}

	String requestUri()
	{
		return firstLine.split(" ")[1];
	}

	void setRequestUri(String uri)
	{
		String[] p = firstLine.split(" ");
		firstLine = p[0] + " " + uri + " " + p[2];
	}

	String get(String name)
	{
		for (String[] h : headers)
			if (h[0].equalsIgnoreCase(name))
				return h[1];
		return null;
	}

	List<String> getAll(String name)
	{
		List<String> list = new ArrayList<>();
		for (String[] h : headers)
			if (h[0].equalsIgnoreCase(name))
				list.add(h[1]);
		return list;
	}

	/** Replaces the first header of this name (dropping the others), or adds it at the end. */
	SipMessage set(String name, String value)
	{
		int at = -1;
		for (int i = headers.size() - 1; i >= 0; i--) {
			if (headers.get(i)[0].equalsIgnoreCase(name)) {
				headers.remove(i);
				at = i;
			}
		}
		headers.add(at < 0 ? headers.size() : at, new String[] {name, value});
		return this;
	}

	void addFirst(String name, String value)
	{
		headers.add(0, new String[] {name, value});
	}

	/** Removes the topmost Via value, which may share a header line with others. */
	String popVia()
	{
		for (int i = 0; i < headers.size(); i++) {
			String[] h = headers.get(i);
			if (h[0].equalsIgnoreCase("Via")) {
				List<String> parts = splitTop(h[1]);
				if (parts.size() <= 1)
					headers.remove(i);
				else
					h[1] = h[1].substring(parts.get(0).length() + 1).trim();
				return parts.get(0).trim();
			}
		}
		return null;
	}

	/** The topmost Via value. */
	String topVia()
	{
		String v = get("Via");
		return v == null ? null : splitTop(v).get(0).trim();
	}

	private static List<String> splitTop(String value)
	{
		List<String> parts = new ArrayList<>();
		boolean quoted = false;
		int angle = 0, from = 0;
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (!quoted && c == '<')
				angle++;
			else if (!quoted && c == '>')
				angle--;
			else if (!quoted && angle == 0 && c == ',') {
				parts.add(value.substring(from, i));
				from = i + 1;
			}
		}
		parts.add(value.substring(from));
		return parts;
	}

	/** A response to this request with its Via, From, To, Call-ID and CSeq; To gets a tag. */
	SipMessage response(int code, String reason, String toTag)
	{
		SipMessage r = new SipMessage();
		r.firstLine = "SIP/2.0 " + code + " " + reason;
		for (String[] h : headers) {
			String n = h[0];
			if (n.equalsIgnoreCase("Via") || n.equalsIgnoreCase("From") || n.equalsIgnoreCase("Call-ID")
					|| n.equalsIgnoreCase("CSeq"))
				r.headers.add(new String[] {n, h[1]});
			else if (n.equalsIgnoreCase("To"))
				r.headers.add(new String[] {n, param(h[1], "tag") == null && code > 100 ? h[1] + ";tag=" + toTag : h[1]});
		}
		return r;
	}

	byte[] encode()
	{
		set("Content-Length", String.valueOf(body.length));
		StringBuilder sb = new StringBuilder(firstLine).append("\r\n");
		for (String[] h : headers)
			sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
		sb.append("\r\n");
		byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
		byte[] all = new byte[head.length + body.length];
		System.arraycopy(head, 0, all, 0, head.length);
		System.arraycopy(body, 0, all, head.length, body.length);
		return all;
	}

	/** The URI of a name-addr ("Name" &lt;sip:u@h&gt;;tag=x) or of a bare URI header value. */
	static String uriOf(String value)
	{
		int a = value.indexOf('<');
		if (a >= 0)
			return value.substring(a + 1, value.indexOf('>', a));
		int semi = value.indexOf(';');
		return (semi < 0 ? value : value.substring(0, semi)).trim();
	}

	/** The user part of a SIP URI or header value, or null. */
	static String userOf(String value)
	{
		if (value == null)
			return null;
		String uri = uriOf(value);
		int colon = uri.indexOf(':');
		int at = uri.indexOf('@');
		if (colon < 0 || at < colon)
			return null;
		String user = uri.substring(colon + 1, at);
		int semi = user.indexOf(';');
		return semi < 0 ? user : user.substring(0, semi);
	}

	/** The URI with its user part replaced by the given one. */
	static String withUser(String uri, String user)
	{
		int colon = uri.indexOf(':');
		int at = uri.indexOf('@');
		int semi = uri.indexOf(';');
		String rest = at > colon && (semi < 0 || at < semi) ? uri.substring(at + 1) : uri.substring(colon + 1);
		return uri.substring(0, colon + 1) + user + "@" + rest;
	}

	/** A header parameter (tag, branch, expires, ...) after the URI, or null. */
	static String param(String value, String name)
	{
		int gt = value.lastIndexOf('>');
		String params = value.substring(gt + 1);
		for (String p : params.split(";")) {
			int eq = p.indexOf('=');
			String key = (eq < 0 ? p : p.substring(0, eq)).trim();
			if (key.equalsIgnoreCase(name))
				return eq < 0 ? "" : p.substring(eq + 1).trim();
		}
		return null;
	}
}
