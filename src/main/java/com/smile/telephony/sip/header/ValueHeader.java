/*
 * A header whose value is one piece of text, kept in stringValue. parseValue is the hook subclasses
 * override to split the text into fields. In a list header the value ends at the next comma outside
 * quotes; otherwise it is the rest of the line (User-Agent, Date and Subject may hold commas).
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

public abstract class ValueHeader extends Header {

	protected String stringValue;

	protected void parseValue(String value) throws ParseException {
		stringValue = value;
	}

	protected int parse(String text, int start) throws ParseException {
		int end = HeaderList.isHeaderList(headerName) ? indexOfUnquoted(text, ',', start) : -1;
		if (end == -1) {
			parseValue(text.substring(start).trim());
			return text.length();
		}
		parseValue(text.substring(start, end).trim());
		return end + 1;
	}

	protected String encodeBody() {
		return stringValue;
	}

	/**
	 * Sets the value through parseValue; text it cannot read is kept as it is.
	 */
	public void setValue(String value) {
		try {
			parseValue(value);
		} catch (Exception ex) {
			stringValue = value;
		}
	}

	public boolean equals(Object other) {
		return super.equals(other)
				&& java.util.Objects.equals(encodeBody(), ((Header) other).encodeBody());
	}
}
