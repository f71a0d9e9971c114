/*
 * Alert-Info: one <uri> with parameters per list element.
 */
package com.smile.telephony.sip.header;

public class AlertInfoHeader extends InfoHeader {

	public static final String NAME = "Alert-Info";

	public AlertInfoHeader() {
		setHeaderName(NAME);
	}
}
