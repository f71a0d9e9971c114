/*
 * Event: the event package followed by parameters such as ;id=.
 */
package com.smile.telephony.sip.header;

public class EventHeader extends ValueParametersHeader {

	public static final String NAME = "Event";

	public EventHeader() {
		setHeaderName(NAME);
	}

	public String getEventType() {
		return stringValue;
	}

	public void setEventType(String value) {
		stringValue = value;
	}
}
