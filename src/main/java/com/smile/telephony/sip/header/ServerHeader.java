/*
 * Server: the product text, the whole rest of the line.
 */
package com.smile.telephony.sip.header;

public class ServerHeader extends ValueHeader {

	public static final String NAME = "Server";

	public ServerHeader() {
		setHeaderName(NAME);
	}

	public String getProduct() {
		return stringValue;
	}

	public void setProduct(String value) {
		stringValue = value;
	}
}
