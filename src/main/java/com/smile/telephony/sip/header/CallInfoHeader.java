/*
 * Call-Info: one <uri> with parameters per list element.
 */
package com.smile.telephony.sip.header;

public class CallInfoHeader extends InfoHeader {

	public static final String NAME = "Call-Info";

	public CallInfoHeader() {
		setHeaderName(NAME);
	}
}
