/*
 * Proxy-Authorization header built on AuthorizationHeader, so the parent parses and encodes the
 * credentials.
 */
package com.smile.telephony.sip.header;

/**
 * ProxyAuthorization SIPHeader. The Authorization field value consists of
 * credentials containing the authentication information of the user agent for
 * the proxy and/or realm of the resource being requested.
 * 
 * <p>
 * A user agent that wishes to authenticate itself with a proxy-usually, but not
 * necessarily, after receiving a 407 (Proxy Authentication Required) response
 * may do so by including an ProxyAuthorization header field with the request.
 * </p>
 */
public class ProxyAuthorizationHeader extends AuthorizationHeader {

	public static final String NAME = "Proxy-Authorization";

	public ProxyAuthorizationHeader() {
		// The parent constructor runs first, and the name set here then replaces any name it may
		// have assigned.
		super();
		setHeaderName(NAME);
	}

}
