/*
 * RSeq header carrying one sequence number in the integer inherited from IntegerHeader, which
 * supplies parsing, encoding and equality.
 */
package com.smile.telephony.sip.header;

/**
 * Rseq SIP Header.
 * 
 * The RSeqSIPHeader is a provisional response header carrying a sequence
 * number.
 */
public class RSeqHeader extends IntegerHeader {

	public static final String NAME = "RSeq";

	public RSeqHeader() {
		setHeaderName(NAME);
	}

	/**
	 * 
	 * @param sequenceNumber
	 */
	public RSeqHeader(int sequenceNumber) {
		this();
		// Stored without range checks; the accessors below read and write the same field.
		super.intValue = sequenceNumber;
	}

	/**
	 * Get the response number value from the header.
	 */
	public int getSequenceNumber() {
		return super.intValue;
	}

	/**
	 * Set the response number value of the header.
	 */
	public void setSequenceNumber(int rsequenceNumber) {
		super.intValue = rsequenceNumber;
	}

}
