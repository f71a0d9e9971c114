/*
 * Priority: emergency, urgent, normal, non-urgent or another token.
 */
package com.smile.telephony.sip.header;

public class PriorityHeader extends ValueHeader {

	public static final String NAME = "Priority";

	public PriorityHeader() {
		setHeaderName(NAME);
	}

	public String getPriority() {
		return stringValue;
	}

	public void setPriority(String value) {
		stringValue = value;
	}
}
