/*
 * Shared base for headers whose whole value is a single decimal integer, kept in intValue for
 * subclasses to read and write.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * Integer valued SIP Header.
 * 
 * This provides common implementation for headers whose values are integers.
 */
public abstract class IntegerHeader extends Header {

	protected int intValue;

	/**
	 * Parse the integer value from the header
	 */
	protected int parse(String delay, int start) throws ParseException {

		try {
			// Everything from start to the end must be an integer with no surrounding blanks: 70
			// parses, but a leading space makes the conversion fail and becomes a ParseException.
			// The returned offset is always the full length.
			intValue = new Integer(delay.substring(start)).intValue();
		} catch (Exception ex) {
			throw new ParseException(delay, start);
		}
		return delay.length();
	}

	/**
	 * Get the integer value of this header.
	 */
	public int getIntValue() {
		return intValue;
	}
	
	public void setIntValue ( int value ) {
		this.intValue = value ;
	}

	/**
	 * encode the value field to a string.
	 */
	public String encodeBody() {
		return String.valueOf(intValue);
	}

	public boolean equals(Object obj) {
		// Equality needs the same concrete class, so two different subclasses holding the same
		// number are not equal.
		return this.getClass().equals(obj.getClass())
				&& intValue == ((IntegerHeader) obj).intValue;
	}

};
