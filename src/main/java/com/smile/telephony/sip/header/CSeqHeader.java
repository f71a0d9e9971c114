/*
 * CSeq: a sequence number and a method, "314159 INVITE". A required header.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

public class CSeqHeader extends ValueHeader {

	public static final String NAME = "CSeq";

	protected int sequenceNumber;

	protected String method;

	public CSeqHeader() {
		setHeaderName(NAME);
		required = true;
	}

	protected void parseValue(String value) throws ParseException {
		// Runs of spaces and tabs separate the fields, so "  42   INVITE " parses as 42 and
		// INVITE. Anything other than exactly two fields is rejected.
		String[] parts = value.trim().split("[ \t]+");
		if (parts.length != 2)
			throw new ParseException(value, 0);
		try {
			sequenceNumber = Integer.parseInt(parts[0]);
		} catch (NumberFormatException ex) {
			// A non-numeric sequence number, or one beyond the int range, ends up here.
			throw new ParseException(value, 0);
		}
		method = parts[1];
	}

	protected String encodeBody() {
		// The value is always written with a single space between the fields, whatever spacing was
		// parsed.
		return sequenceNumber + " " + method;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
}
