/*
 * Record-Route header holding one address through AddressHeader. HeaderList lists this name, so
 * received values are parsed into a HeaderList of these headers.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;

/**
 * The RecordRouteHeader is used to force routing in a dialog of SIP request
 * messages through a proxy so that the proxy stays in the SIP message path.
 * This header is logically of type AddressHeader.
 */
public class RecordRouteHeader extends AddressHeader {

	public static final String NAME = "Record-Route";

	public RecordRouteHeader() {
		setHeaderName(NAME);
	}

	/**
	 * Creates a new instance of RecordRouteHeader with the specified address
	 * 
	 * @param address
	 *            the address to set as the recordRoute address.
	 */
	public RecordRouteHeader(Address address) {
		this();
		// The address is kept by reference, so later changes to that Address object show in this
		// header.
		this.address = address;
	}

	// super.equals is sufficient.
}
