/*
 * A header with a value followed by ;name=value parameters, as in Content-Type or Event. The value
 * runs to the first ';' or ',' outside quotes; the parameters go to ParametersHeader.parse, which
 * stops past the comma that ends a list element.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;
import java.util.LinkedHashMap;

public abstract class ValueParametersHeader extends ParametersHeader {

	protected String stringValue;

	public ValueParametersHeader() {
		parameters = new LinkedHashMap();
	}

	protected void parseValue(String value) throws ParseException {
		stringValue = value;
	}

	protected int parse(String text, int start) throws ParseException {
		int semi = indexOfUnquoted(text, ';', start);
		int comma = indexOfUnquoted(text, ',', start);
		int end = semi == -1 ? comma : (comma == -1 ? semi : Math.min(semi, comma));
		if (end == -1) {
			parseValue(text.substring(start).trim());
			return text.length();
		}
		parseValue(text.substring(start, end).trim());
		if (end == semi)
			return super.parse(text, end + 1);
		return end + 1;
	}

	protected String encodeBody() {
		return stringValue + super.encodeBody();
	}

	public String getValue() {
		return stringValue;
	}

	public void setValue(String value) {
		try {
			parseValue(value);
		} catch (Exception ex) {
			stringValue = value;
		}
	}

	public boolean equals(Object other) {
		return super.equals(other)
				&& java.util.Objects.equals(stringValue, ((ValueParametersHeader) other).stringValue);
	}
}
