/*
 * Refer-To header whose address parsing, encoding and equality all come from AddressHeader.
 */
package com.smile.telephony.sip.header;

public final class ReferToHeader extends AddressHeader {
	public static final String NAME = "Refer-To";

	public ReferToHeader() {
		setHeaderName(NAME);
	}

}
