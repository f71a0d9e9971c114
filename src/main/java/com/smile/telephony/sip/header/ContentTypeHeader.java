/*
 * Content-Type: type/subtype followed by parameters such as ;charset=.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

public class ContentTypeHeader extends ValueParametersHeader {

	public static final String NAME = "Content-Type";

	public ContentTypeHeader() {
		setHeaderName(NAME);
	}

	protected void parseValue(String value) throws ParseException {
		int slash = value.indexOf('/');
		// The slash may not be the first or last character, so "/plain" and "text/" are rejected.
		// An accepted value is stored untrimmed.
		if (slash < 1 || slash == value.length() - 1)
			throw new ParseException(value, 0);
		stringValue = value;
	}

	public String getContentType() {
		int slash = stringValue.indexOf('/');
		// The type and subtype are returned trimmed, while the stored value keeps its spacing.
		return slash == -1 ? stringValue : stringValue.substring(0, slash).trim();
	}

	public String getContentSubType() {
		int slash = stringValue.indexOf('/');
		return slash == -1 ? null : stringValue.substring(slash + 1).trim();
	}

	/**
	 * Both parts are replaced together.
	 */
	public void setContentType(String type, String subType) {
		stringValue = type + "/" + subType;
	}

	/**
	 * @return the charset parameter without quotes, null when absent
	 */
	public String getCharset() {
		String cs = getParameter("charset");
		// For example, charset="utf-8" is returned as utf-8.
		if (cs != null && cs.length() >= 2 && cs.startsWith("\"") && cs.endsWith("\""))
			cs = cs.substring(1, cs.length() - 1);
		return cs;
	}
}
