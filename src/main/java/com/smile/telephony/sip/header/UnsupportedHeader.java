/*
 * Unsupported: one option tag per list element.
 */
package com.smile.telephony.sip.header;

public class UnsupportedHeader extends ValueHeader {

	public static final String NAME = "Unsupported";

	public UnsupportedHeader() {
		setHeaderName(NAME);
	}

	public String getOptionTag() {
		return stringValue;
	}

	public void setOptionTag(String value) {
		stringValue = value;
	}
}
