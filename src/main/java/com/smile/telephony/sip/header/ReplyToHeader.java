/*
 * Reply-To header that only sets its own name; all address storage and encoding come from
 * AddressHeader.
 */
package com.smile.telephony.sip.header;

/**
 * Reply-To field name for SIP.
 */
public final class ReplyToHeader extends AddressHeader {

	public static final String NAME = "Reply-To";

	public ReplyToHeader() {
		super();
		super.setHeaderName(NAME);
	}

}
