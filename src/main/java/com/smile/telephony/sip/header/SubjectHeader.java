/*
 * Subject: free text, the whole rest of the line.
 */
package com.smile.telephony.sip.header;

public class SubjectHeader extends ValueHeader {

	public static final String NAME = "Subject";

	public SubjectHeader() {
		setHeaderName(NAME);
	}

	public String getSubject() {
		return stringValue;
	}

	public void setSubject(String value) {
		stringValue = value;
	}
}
