/*
 * Holds the three space-separated parts of an RAck value: the RSeq number, the CSeq number and a
 * method name. They are parsed from text and written back in the same order with single spaces.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * RAck SIP Header.
 * 
 * Holds the RSeq number, the CSeq number and the method of the provisional
 * response being acknowledged.
 */
public class RAckHeader extends ValueHeader {

	public static final String NAME = "RAck";

	/** Rseq number. */
	protected int rSeqNumber;

	/** Seq number . */
	protected int cSeqNumber;

	protected String method;

	public RAckHeader() {
		setHeaderName(NAME);
	}

	protected void parseValue(String value) throws ParseException {

		// Expects exactly single spaces. For 1 314 INVITE the first space is at 1, giving RSeq 1;
		// the second is at 5, giving CSeq 314; and the rest, INVITE, is the method. A missing or
		// doubled space makes a substring or number conversion fail, reported as a ParseException
		// at offset 0.
		int ind = value.indexOf(' ');
		try {
			rSeqNumber = new Integer(value.substring(0, ind)).intValue();
			int anotherInd = value.indexOf(' ', ind + 1);
			cSeqNumber = new Integer(value.substring(ind + 1, anotherInd))
					.intValue();
			method = value.substring(anotherInd + 1);
		} catch (Exception ex) {
			throw new ParseException(value, 0);
		}
	}

	protected String encodeBody() {
		return rSeqNumber + " " + cSeqNumber + " " + method;
	}

	public boolean equals(Object other) {
		if (!(other instanceof RAckHeader))
			return false;
		RAckHeader rh = (RAckHeader) other;
		// The header name is not compared; the two numbers and an exact method match decide
		// equality.
		return cSeqNumber == rh.cSeqNumber && rSeqNumber == rh.rSeqNumber
				&& (method == null ? rh.method == null : method.equals(rh.method));
	}

	public int getCSeqNumber() {
		return cSeqNumber;
	}

	public String getMethod() {
		return method;
	}

	public int getRSeqNumber() {
		return rSeqNumber;
	}

	public void setCSeqNumber(int cSeqNumber) {
		this.cSeqNumber = cSeqNumber;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setRSeqNumber(int rSeqNumber) {
		this.rSeqNumber = rSeqNumber;
	}

}
