/*
 * Error-Info: one <uri> with parameters per list element.
 */
package com.smile.telephony.sip.header;

import com.smile.telephony.sip.address.URI;

public class ErrorInfoHeader extends InfoHeader {

	public static final String NAME = "Error-Info";

	public ErrorInfoHeader() {
		setHeaderName(NAME);
	}

	public ErrorInfoHeader(URI uri) {
		this();
		this.uri = uri;
	}
}
