/*
 * Holds one URI plus parameters for a value shaped like <uri>;name=value. parse splits the text at
 * the first semicolon, reads the URI from the part before it and hands the rest to
 * ParametersHeader.parse. encodeBody rebuilds the text in the same order.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.AddressFactory;
import com.smile.telephony.sip.address.URI;

import java.text.ParseException;

/**
 * Information Header structure. SIPHeader that behaves like and <b> Info </b>,
 * <b>Alert</b> or Call-Info header.
 */

public abstract class InfoHeader extends ParametersHeader {

	/** uri for this header. */
	protected URI uri;

	/**
	 * Set the uri member
	 * 
	 * @param u
	 *            The uri to set.
	 */
	public void setURI(URI u) {
		uri = u;
	}

	/**
	 * Return the uri
	 * 
	 * @return the uri for this header.
	 */
	public URI getURI() {
		return uri;
	}

	/**
	 * Parses a single info value (uri and optional parameters) starting at the
	 * given offset.
	 * 
	 * @param header
	 *            the string to parse.
	 * @param start
	 *            offset from where to start parsing.
	 * @return the index after the parsed value.
	 */
	protected int parse(String header, int start) throws ParseException {

		// Separators are searched after the closing '>', so a ',' or ';' inside the URI is kept.
		int from = header.startsWith("<", start) ? Math.max(start, header.indexOf('>', start)) : start;
		// Next semi-colon at which parameters start.
		int semiColon = header.indexOf(';', from);
		int comma = header.indexOf(',', from);
		// A semicolon only starts parameters when it comes before the next comma. For
		// <sip:x>;purpose=icon at offset 0, the URI comes from the first seven characters, and
		// ParametersHeader.parse starts at 8, stores purpose=icon and returns 20.
		if (semiColon != -1 && (comma == -1 || semiColon < comma)) {
			// Contains parameters
			parse(header.substring(start, semiColon));
			return super.parse(header, semiColon + 1);
		} else {
			// No parameters.
			if (comma != -1) {
				parse(header.substring(start, comma));
				// Without parameters, the offset returned is just past the comma, where the next
				// element starts.
				return comma + 1;
			} else {
				// Not terminated by and comma or semicolon.
				parse(header.substring(start));
				return header.length();
			}

		}
	}

	/*
	 * Parse a single info.
	 */
	private void parse(String c) throws ParseException {
		// The URI is parsed from the slice between the first '<' and the first '>'. Without both
		// brackets, uri keeps its previous value.
		int left = c.indexOf('<');
		if (left != -1) {
			int right = c.indexOf('>');
			if (right != -1)
				uri = AddressFactory.parseURI(c.substring(left + 1, right));
		}
	}

	/**
	 * Return a canonical encoded string.
	 * 
	 * @return String
	 */
	protected String encodeBody() {
		String retval = super.encodeBody();
		// The URI comes first in angle brackets, followed by the parameter text, which starts with
		// a semicolon when any parameter exists.
		if (uri != null)
			retval = "<" + uri.encode() + ">" + retval;
		return retval;
	}

	/**
	 * Returns true if the two objects are equal.
	 * 
	 * @param other
	 *            - the other object to compare this object with.
	 * 
	 */
	public boolean equals(Object other) {
		return super.equals(other)
				&& (uri == null ? ((InfoHeader) other).uri == null
						: uri.equals(((InfoHeader) other).uri));
	}

}
