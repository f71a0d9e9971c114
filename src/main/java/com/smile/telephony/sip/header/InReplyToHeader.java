/*
 * Carries the In-Reply-To value as the plain string kept by ValueHeader.
 */
package com.smile.telephony.sip.header;

/**
 * In Reply To SIP Header.
 */
public class InReplyToHeader extends ValueHeader {

	public static final String NAME = "In-Reply-To";

	public InReplyToHeader() {
		setHeaderName(NAME);
	}

	/**
	 * Set the callId member
	 * 
	 * @param callId
	 *            New value of call-id.
	 */
	public void setCallId(String callId) {
		// The call-id getter and setter read and write that same inherited string, so setting it
		// replaces any value stored by parsing.
		stringValue = callId;
	}

	/**
	 * Get the call-id, The call-id comprises a local part and an {@literal @}
	 * sign and a domain name
	 * 
	 * @return String with the call-id string
	 */
	public String getCallId() {
		return stringValue;
	}
}
