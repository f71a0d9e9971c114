/*
 * Retry-After: a number of seconds.
 */
package com.smile.telephony.sip.header;

/**
 * The Retry-After header's seconds live in IntegerHeader's intValue, which getRetryAfter and
 * setRetryAfter read and write directly.
 */
public class RetryAfterHeader extends IntegerHeader {

	public static final String NAME = "Retry-After";

	public RetryAfterHeader() {
		setHeaderName(NAME);
	}

	public int getRetryAfter() {
		return intValue;
	}

	public void setRetryAfter(int value) {
		intValue = value;
	}
}
