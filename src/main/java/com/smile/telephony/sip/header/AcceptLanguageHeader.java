/*
 * Accept-Language: one language tag with an optional ;q= per list element.
 */
package com.smile.telephony.sip.header;

import java.util.Locale;

public class AcceptLanguageHeader extends ValueParametersHeader {

	public static final String NAME = "Accept-Language";

	public AcceptLanguageHeader() {
		setHeaderName(NAME);
	}

	public void setAcceptLanguage(Locale language) {
		stringValue = language.toLanguageTag();
	}
}
