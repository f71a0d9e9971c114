/*
 * Authentication-Info: one name=value pair per list element, such as rspauth="..." or
 * nextnonce="...".
 */
package com.smile.telephony.sip.header;

public class AuthenticationInfoHeader extends ParametersHeader {

	public static final String NAME = "Authentication-Info";

	public AuthenticationInfoHeader() {
		setHeaderName(NAME);
	}

	public void setResponse(String response) {
		setParameter("rspauth", "\"" + response + "\"");
	}

	protected String encodeBody() {
		String s = super.encodeBody();
		return s.startsWith(";") ? s.substring(1) : s;
	}
}
