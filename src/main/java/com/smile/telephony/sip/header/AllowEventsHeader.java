/*
 * Allow-Events: one event package per list element.
 */
package com.smile.telephony.sip.header;

public class AllowEventsHeader extends ValueHeader {

	public static final String NAME = "Allow-Events";

	public AllowEventsHeader() {
		setHeaderName(NAME);
	}

	/**
	 * The event package is the inherited stringValue itself, and setEventType replaces it as a
	 * whole.
	 */
	public String getEventType() {
		return stringValue;
	}

	public void setEventType(String value) {
		stringValue = value;
	}
}
