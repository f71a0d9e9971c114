/*
 * Allow: one method per list element (a caller may also put a whole comma list in one).
 */
package com.smile.telephony.sip.header;

public class AllowHeader extends ValueHeader {

	public static final String NAME = "Allow";

	public AllowHeader() {
		setHeaderName(NAME);
	}

	public String getMethod() {
		return stringValue;
	}

	public void setMethod(String value) {
		stringValue = value;
	}
}
