/*
 * Subscription-State: the state followed by parameters such as ;expires= or ;reason=. A state
 * given with its parameters in one string is written as given.
 */
package com.smile.telephony.sip.header;

public class SubscriptionStateHeader extends ValueParametersHeader {

	public static final String NAME = "Subscription-State";

	public SubscriptionStateHeader() {
		setHeaderName(NAME);
	}

	public String getState() {
		return stringValue;
	}

	public void setState(String value) {
		stringValue = value;
	}
}
