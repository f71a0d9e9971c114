/*
 * Content-Length: the body size in bytes.
 */
package com.smile.telephony.sip.header;

public class ContentLengthHeader extends IntegerHeader {

	public static final String NAME = "Content-Length";

	public ContentLengthHeader() {
		setHeaderName(NAME);
	}

	/**
	 * The value is the inherited intValue itself, read and written directly.
	 */
	public int getContentLength() {
		return intValue;
	}

	public void setContentLength(int value) {
		intValue = value;
	}
}
