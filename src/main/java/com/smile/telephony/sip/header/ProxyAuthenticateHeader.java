/*
 * Proxy-Authenticate header that reuses all parsing and encoding from WWWAuthenticateHeader and
 * only changes the header name.
 */
package com.smile.telephony.sip.header;

/**
 * Proxy-Authenticate header for SIP.
 */
public class ProxyAuthenticateHeader extends WWWAuthenticateHeader {

	public static final String NAME = "Proxy-Authenticate";

	public ProxyAuthenticateHeader() {
		super();
		setHeaderName(NAME);
	}
}
