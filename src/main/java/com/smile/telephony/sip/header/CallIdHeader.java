/*
 * Call-ID: the call identifier as text. A required header.
 */
package com.smile.telephony.sip.header;

public class CallIdHeader extends ValueHeader {

	public static final String NAME = "Call-ID";

	public CallIdHeader() {
		setHeaderName(NAME);
		required = true;
	}

	public CallIdHeader(String callId) {
		this();
		stringValue = callId;
	}

	public String getCallId() {
		return stringValue;
	}

	public void setCallId(String callId) {
		stringValue = callId;
	}
}
