/*
 * To: the address of the called party with its tag parameter. A required header.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.Address;

import java.text.ParseException;
import java.util.HashMap;

public class ToHeader extends AddressHeader {

	public static final String NAME = "To";

	public ToHeader() {
		setHeaderName(NAME);
		required = true;
	}

	/**
	 * Copies the address and parameters of the other party's header.
	 */
	public ToHeader(FromHeader other) {
		this();
		if (other.address != null)
			address = (Address) other.address.clone();
		parameters = (HashMap) other.parameters.clone();
	}

	public String getTag() {
		return getParameter("tag");
	}

	public void setTag(String tag) throws ParseException {
		if (tag == null || tag.length() == 0)
			throw new ParseException("empty tag", 0);
		setParameter("tag", tag);
	}

	public boolean hasTag() {
		return hasParameter("tag");
	}

	public void removeTag() {
		removeParameter("tag");
	}
}
