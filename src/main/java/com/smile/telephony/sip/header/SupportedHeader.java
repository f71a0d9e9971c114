/*
 * Supported: one option tag per list element.
 */
package com.smile.telephony.sip.header;

public class SupportedHeader extends ValueHeader {

	public static final String NAME = "Supported";

	public SupportedHeader() {
		setHeaderName(NAME);
	}

	public String getOptionTag() {
		return stringValue;
	}

	public void setOptionTag(String value) {
		stringValue = value;
	}
}
