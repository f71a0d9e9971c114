/*
 * Content-Language: one language tag per list element.
 */
package com.smile.telephony.sip.header;

public class ContentLanguageHeader extends ValueHeader {

	public static final String NAME = "Content-Language";

	public ContentLanguageHeader() {
		setHeaderName(NAME);
	}

	/**
	 * The language tag is the inherited stringValue itself, and setLanguageTag replaces it as a
	 * whole.
	 */
	public String getLanguageTag() {
		return stringValue;
	}

	public void setLanguageTag(String value) {
		stringValue = value;
	}
}
