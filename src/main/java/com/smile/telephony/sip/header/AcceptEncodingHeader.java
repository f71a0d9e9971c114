/*
 * Accept-Encoding: one content coding with an optional ;q= per list element.
 */
package com.smile.telephony.sip.header;

public class AcceptEncodingHeader extends ValueParametersHeader {

	public static final String NAME = "Accept-Encoding";

	public AcceptEncodingHeader() {
		setHeaderName(NAME);
	}

	public String getEncoding() {
		return stringValue;
	}

	public void setEncoding(String value) {
		stringValue = value;
	}
}
