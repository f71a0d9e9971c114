/*
 * Min-Expires header holding one integer in the field inherited from IntegerHeader, which also
 * supplies parsing, encoding and equality; getExpires and setExpires read and write that field.
 */
package com.smile.telephony.sip.header;

/**
 * MinExpires SIP Header field.
 */
public class MinExpiresHeader extends IntegerHeader {

	public static final String NAME = "Min-Expires";

	public MinExpiresHeader() {
		super();
		setHeaderName(NAME);
	}

	/**
	 * 
	 * @param expires
	 */
	public MinExpiresHeader(int expires) {
		this();
		super.intValue = expires;
	}

	/**
	 * Get the expires value from the header.
	 * 
	 * @return int expires.
	 */
	public int getExpires() {
		return super.intValue;
	}

	/**
	 * Set the expires value of this header.
	 */
	public void setExpires(int exp) {
		super.intValue = exp;
	}

}
