/*
 * Max-Forwards header whose value is the integer inherited from IntegerHeader. The constructor and
 * accessors work on that field directly, and parsing and encoding come from IntegerHeader.
 */
package com.smile.telephony.sip.header;

/**
 * MaxForwards SIP Header. Holds an integer value field.
 */
public class MaxForwardsHeader extends IntegerHeader {

	public static final String NAME = "Max-Forwards";

	public MaxForwardsHeader() {
		super();
		setHeaderName(NAME);
	}

	/**
	 * 
	 * @param maxForwards
	 */
	public MaxForwardsHeader(int maxForwards) {
		this();
		// There is no range check, so any int, negative included, is stored and later encoded as
		// it is.
		super.intValue = maxForwards;
	}

	/**
	 * Get the MaxForwards value from the header.
	 * 
	 * @return int max forwards.
	 * 
	 */
	public int getMaxForwards() {
		return super.intValue;
	}

	/**
	 * Set the maxForwards value for this header.
	 * 
	 * @param maxForwards
	 *            int
	 */
	public void setMaxForwards(int maxForwards) {
		super.intValue = maxForwards;

	}

}
