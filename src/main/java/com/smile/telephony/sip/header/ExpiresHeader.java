/*
 * Expires: a number of seconds.
 */
package com.smile.telephony.sip.header;

/**
 * The Expires header's seconds live in IntegerHeader's intValue, which getExpires and setExpires
 * read and write directly.
 */
public class ExpiresHeader extends IntegerHeader {

	public static final String NAME = "Expires";

	public ExpiresHeader() {
		setHeaderName(NAME);
	}

	public int getExpires() {
		return intValue;
	}

	public void setExpires(int value) {
		intValue = value;
	}
}
