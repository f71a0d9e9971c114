/*
 * Timestamp: a time value, optionally followed by a delay.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * Keeps the Timestamp value as trimmed text. parseValue only checks that the first blank-separated
 * word parses as a float, and getTimeStamp parses that word again on each call.
 */
public class TimeStampHeader extends ValueHeader {

	public static final String NAME = "Timestamp";

	public TimeStampHeader() {
		setHeaderName(NAME);
	}

	protected void parseValue(String value) throws ParseException {
		try {
			Float.parseFloat(value.trim().split("[ \t]+")[0]);
		} catch (NumberFormatException ex) {
			throw new ParseException(value, 0);
		}
		stringValue = value.trim();
	}

	public float getTimeStamp() {
		// Any delay after the first blank or tab is ignored, so "5.1 0.2" gives 5.1.
		return Float.parseFloat(stringValue.split("[ \t]+")[0]);
	}

	public void setTimeStamp(float timeStamp) {
		stringValue = String.valueOf(timeStamp);
	}
}
