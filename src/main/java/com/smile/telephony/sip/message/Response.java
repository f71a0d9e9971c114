/*
 * A SIP response: the status line "SIP/2.0 <code> <reason phrase>" and the headers and body kept by
 * Message. getReasonPhrase(int) gives the standard phrase of a status code.
 */
package com.smile.telephony.sip.message;

import java.text.ParseException;
import java.util.HashMap;

/**
 * Builds a SIP status line on top of Message. The String constructor splits "SIP/2.0 200 OK" into
 * version, code and reason, and getFirstLine writes them back. When no reason phrase is set,
 * getFirstLine falls back to the static phrase table. equals adds the status code to Message's
 * comparison.
 */
public final class Response extends Message {

	public static final int TRYING = 100;
	public static final int RINGING = 180;
	public static final int OK = 200;
	public static final int MULTIPLE_CHOICES = 300;
	public static final int UNAUTHORIZED = 401;
	public static final int FORBIDDEN = 403;
	public static final int NOT_FOUND = 404;
	public static final int PROXY_AUTHENTICATION_REQUIRED = 407;
	public static final int REQUEST_TIMEOUT = 408;
	public static final int CALL_OR_TRANSACTION_DOES_NOT_EXIST = 481;
	public static final int REQUEST_TERMINATED = 487;

	private static final HashMap phrases = new HashMap();

	static {
		// Code and phrase alternate in one array, and the loop reads them in pairs, so the array
		// length must stay even. The codes autobox to Integer keys, which match the lookup in
		// getReasonPhrase(int).
		Object[] table = { 100, "Trying", 180, "Ringing", 181, "Call Is Being Forwarded",
				182, "Queued", 183, "Session Progress", 200, "OK", 202, "Accepted",
				300, "Multiple Choices", 301, "Moved Permanently", 302, "Moved Temporarily",
				305, "Use Proxy", 380, "Alternative Service", 400, "Bad Request",
				401, "Unauthorized", 402, "Payment Required", 403, "Forbidden",
				404, "Not Found", 405, "Method Not Allowed", 406, "Not Acceptable",
				407, "Proxy Authentication Required", 408, "Request Timeout", 410, "Gone",
				413, "Request Entity Too Large", 414, "Request-URI Too Long",
				415, "Unsupported Media Type", 416, "Unsupported URI Scheme",
				420, "Bad Extension", 421, "Extension Required", 423, "Interval Too Brief",
				480, "Temporarily Unavailable", 481, "Call/Transaction Does Not Exist",
				482, "Loop Detected", 483, "Too Many Hops", 484, "Address Incomplete",
				485, "Ambiguous", 486, "Busy Here", 487, "Request Terminated",
				488, "Not Acceptable Here", 489, "Bad Event", 491, "Request Pending",
				493, "Undecipherable", 500, "Server Internal Error", 501, "Not Implemented",
				502, "Bad Gateway", 503, "Service Unavailable", 504, "Server Time-out",
				505, "Version Not Supported", 513, "Message Too Large",
				600, "Busy Everywhere", 603, "Decline", 604, "Does Not Exist Anywhere",
				606, "Not Acceptable" };
		for (int i = 0; i < table.length; i += 2)
			phrases.put(table[i], table[i + 1]);
	}

	private int statusCode;

	private String reasonPhrase;

	public Response() {
		super();
	}

	/**
	 * @param statusLine "SIP/2.0 code reason", where the reason may hold blanks or be empty
	 */
	public Response(String statusLine) throws ParseException {
		super();
		String line = statusLine.trim();
		int sp1 = line.indexOf(' ');
		// The line must begin with "SIP/" and hold at least one blank, so "SIP/2.0" alone is
		// rejected.
		if (sp1 == -1 || !line.startsWith("SIP/"))
			throw new ParseException(statusLine, 0);
		int sp2 = line.indexOf(' ', sp1 + 1);
		// With no second blank the code runs to the end of the line. For example, "SIP/2.0 180"
		// gives code 180 and an empty reason.
		String code = sp2 == -1 ? line.substring(sp1 + 1) : line.substring(sp1 + 1, sp2);
		try {
			statusCode = Integer.parseInt(code);
		} catch (NumberFormatException ex) {
			throw new ParseException(statusLine, sp1 + 1);
		}
		// Codes outside 100 to 699, such as 99 or 700, are rejected.
		if (statusCode < 100 || statusCode > 699)
			throw new ParseException(statusLine, sp1 + 1);
		sipVersion = line.substring(0, sp1);
		reasonPhrase = sp2 == -1 ? "" : line.substring(sp2 + 1);
	}

	/**
	 * @return the standard reason phrase of the code, "" when there is none
	 */
	public static String getReasonPhrase(int code) {
		String s = (String) phrases.get(code);
		return s == null ? "" : s;
	}

	String getFirstLine() {
		// A parsed response keeps its reason even when empty, so only a response with a null
		// reason gets the table phrase. A code missing from the table, such as 299, leaves a
		// trailing blank before CRLF.
		return sipVersion + " " + statusCode + " "
				+ (reasonPhrase == null ? getReasonPhrase(statusCode) : reasonPhrase) + "\r\n";
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public void setReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}

	public boolean equals(Object other) {
		// The status code is compared before Message's check, so two responses with different
		// codes are unequal whatever their headers.
		return other instanceof Response && statusCode == ((Response) other).statusCode
				&& super.equals(other);
	}
}
