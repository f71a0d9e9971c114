/*
 * P-Asserted-Identity header that takes all its address handling from AddressHeader; HeaderList
 * treats this name as a list.
 */
package com.smile.telephony.sip.header;

public final class PAssertedIdentityHeader extends AddressHeader {
	public static final String NAME = "P-Asserted-Identity";

	public PAssertedIdentityHeader() {
		setHeaderName(NAME);
	}
}
