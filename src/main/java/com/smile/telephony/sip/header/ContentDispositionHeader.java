/*
 * Content-Disposition: the disposition type followed by parameters such as ;handling=.
 */
package com.smile.telephony.sip.header;

public class ContentDispositionHeader extends ValueParametersHeader {

	public static final String NAME = "Content-Disposition";

	public ContentDispositionHeader() {
		setHeaderName(NAME);
	}

	public String getDispositionType() {
		return stringValue;
	}

	public void setDispositionType(String value) {
		stringValue = value;
	}
}
