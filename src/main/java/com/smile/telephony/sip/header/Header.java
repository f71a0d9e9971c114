/*
 * Base of every SIP header. A header has a canonical name (the spelling Message stores it under),
 * parses its value with parse(text, start), which returns the offset where it stopped (past the
 * separating comma for a list element), and writes its value back with encodeBody. encode gives the
 * whole line "Name: value" ending in CRLF. Call-ID, CSeq, From, To and Via are the required
 * headers: Message writes them first and a parse failure of one of them is fatal.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.HashMap;

public abstract class Header implements Cloneable {

	/** non-list header names and the classes that parse them. */
	private static HashMap classTable = new HashMap();

	static {
		Class[] classes = { AuthorizationHeader.class, CallIdHeader.class,
				ContentDispositionHeader.class, ContentLengthHeader.class,
				ContentTypeHeader.class, CSeqHeader.class, DateHeader.class,
				EventHeader.class, ExpiresHeader.class, FromHeader.class,
				MaxForwardsHeader.class, MimeVersionHeader.class,
				MinExpiresHeader.class, OrganizationHeader.class,
				PriorityHeader.class, ProxyAuthenticateHeader.class,
				ProxyAuthorizationHeader.class, WWWAuthenticateHeader.class,
				RAckHeader.class, RSeqHeader.class, ReasonHeader.class,
				ReferToHeader.class, ReplyToHeader.class, RetryAfterHeader.class,
				ServerHeader.class, SubjectHeader.class,
				SubscriptionStateHeader.class, TimeStampHeader.class,
				ToHeader.class, UserAgentHeader.class };
		for (int i = 0; i < classes.length; i++) {
			try {
				classTable.put(((Header) classes[i].newInstance()).getHeaderName(), classes[i]);
			} catch (Exception ex) {
				throw new ExceptionInInitializerError(ex);
			}
		}
	}

	protected String headerName;

	protected boolean required;

	/**
	 * Creates a non-list header from its canonical name and value. An unknown name gives an
	 * ExtensionHeader holding the value as text.
	 */
	public static Header createHeader(String name, String value) throws Exception {
		Class c = (Class) classTable.get(name);
		if (c == null) {
			ExtensionHeader eh = new ExtensionHeader(name);
			eh.setValue(value);
			return eh;
		}
		Header h = (Header) c.newInstance();
		h.parse(value, 0);
		return h;
	}

	/**
	 * Returns true for the headers without which a message cannot be handled.
	 */
	public static boolean isRequired(String name) {
		return name.equals("Call-ID") || name.equals("CSeq") || name.equals("From")
				|| name.equals("To") || name.equals("Via");
	}

	/**
	 * Returns the index of the first c at or after start that is outside quotes and angle
	 * brackets, or -1.
	 */
	static int indexOfUnquoted(String text, char c, int start) {
		boolean quoted = false;
		boolean bracket = false;
		for (int i = start; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (ch == '\\' && quoted)
				i++;
			else if (ch == '"')
				quoted = !quoted;
			else if (quoted)
				continue;
			else if (ch == c && !bracket)
				return i;
			else if (ch == '<')
				bracket = true;
			else if (ch == '>')
				bracket = false;
		}
		return -1;
	}

	public void setHeaderName(String name) {
		headerName = name;
	}

	public String getHeaderName() {
		return headerName;
	}

	public String getName() {
		return headerName;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isHeaderList() {
		return false;
	}

	/**
	 * Parses the value from start; returns the offset where it stopped.
	 */
	protected abstract int parse(String text, int start) throws ParseException;

	/**
	 * Returns the value alone, without the name.
	 */
	protected abstract String encodeBody();

	/**
	 * Returns the whole header line, ending in CRLF.
	 */
	public String encode() {
		return getName() + ": " + encodeBody() + "\r\n";
	}

	public String getValue() {
		return encodeBody();
	}

	public String toString() {
		return encodeBody();
	}

	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass()
				&& (headerName == null ? ((Header) other).headerName == null
						: headerName.equalsIgnoreCase(((Header) other).headerName));
	}

	public int hashCode() {
		return headerName == null ? 0 : headerName.toLowerCase(java.util.Locale.ROOT).hashCode();
	}

	/**
	 * Returns a copy that shares no parameter map with this header.
	 */
	public Object clone() {
		try {
			Header h = (Header) super.clone();
			if (h instanceof ParametersHeader)
				((ParametersHeader) h).parameters = (HashMap) ((ParametersHeader) this).parameters.clone();
			return h;
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.toString());
		}
	}
}
