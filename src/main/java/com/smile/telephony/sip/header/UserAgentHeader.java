/*
 * User-Agent: the product text, the whole rest of the line.
 */
package com.smile.telephony.sip.header;

public class UserAgentHeader extends ValueHeader {

	public static final String NAME = "User-Agent";

	public UserAgentHeader() {
		setHeaderName(NAME);
	}

	public String getProduct() {
		return stringValue;
	}

	public void setProduct(String value) {
		stringValue = value;
	}
}
