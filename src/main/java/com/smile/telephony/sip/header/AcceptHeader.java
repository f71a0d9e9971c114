/*
 * Accept: one type/subtype with optional parameters per list element.
 */
package com.smile.telephony.sip.header;

public class AcceptHeader extends ValueParametersHeader {

	public static final String NAME = "Accept";

	public AcceptHeader() {
		setHeaderName(NAME);
		// A new header accepts any type until it is changed.
		stringValue = "*/*";
	}

	public String getContentType() {
		int slash = stringValue.indexOf('/');
		// A value without '/' is returned whole as the type.
		return slash == -1 ? stringValue : stringValue.substring(0, slash).trim();
	}

	public String getContentSubType() {
		int slash = stringValue.indexOf('/');
		return slash == -1 ? null : stringValue.substring(slash + 1).trim();
	}

	public void setContentType(String type) {
		String sub = getContentSubType();
		stringValue = type + "/" + (sub == null ? "*" : sub);
	}

	public void setContentSubType(String subType) {
		stringValue = getContentType() + "/" + subType;
	}
}
