/*
 * Content-Encoding: one content coding per list element.
 */
package com.smile.telephony.sip.header;

public class ContentEncodingHeader extends ValueHeader {

	public static final String NAME = "Content-Encoding";

	public ContentEncodingHeader() {
		setHeaderName(NAME);
	}

	/**
	 * The content coding is the inherited stringValue itself, and setEncoding replaces it as a
	 * whole.
	 */
	public String getEncoding() {
		return stringValue;
	}

	public void setEncoding(String value) {
		stringValue = value;
	}
}
