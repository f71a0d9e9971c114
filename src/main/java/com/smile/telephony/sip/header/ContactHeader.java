/*
 * Contact: one address with parameters per list element, or the wildcard "*". The expires
 * parameter gives the registration time asked for this contact.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;

public class ContactHeader extends AddressHeader {

	public static final String NAME = "Contact";

	public ContactHeader() {
		setHeaderName(NAME);
	}

	/**
	 * @return the expires parameter, -1 when absent
	 */
	public int getExpires() {
		return getIntParameter("expires");
	}

	public void setExpires(int expires) {
		setParameter("expires", String.valueOf(expires));
	}

	public void setWildCardAddress() {
		address = new Address();
		address.setWildcard();
	}
}
