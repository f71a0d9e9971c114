/*
 * Route: one address with parameters per list element, shaped like Record-Route.
 */
package com.smile.telephony.sip.header;

public class RouteHeader extends AddressHeader {

	public static final String NAME = "Route";

	public RouteHeader() {
		setHeaderName(NAME);
	}
}
