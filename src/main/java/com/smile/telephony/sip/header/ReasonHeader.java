/*
 * Reason header that keeps a protocol token in the inherited string value, and cause and text as
 * ordinary parameters, so those two are parsed and encoded like any other parameter.
 */
package com.smile.telephony.sip.header;

/**
 * Reason header for SIP.
 */
public class ReasonHeader extends ValueParametersHeader {

	public static final String NAME = "Reason";

	public ReasonHeader() {
		super();
		setHeaderName(NAME);
	}

	/**
	 * Get the cause value. Return 0 if there is no such parameter or it is not
	 * a valid integer.
	 */
	public int getCause() {
		// A missing cause and text such as abc both give 0, so 0 also serves as the not-set
		// result.
		String value = super.getParameter("cause");
		if (value == null) {
			return 0;
		} else {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException ex) {
				return 0;
			}
		}
	}

	/**
	 * Set the cause parameter.
	 * 
	 * @param cause
	 *            the cause parameter.
	 */
	public void setCause(int cause) {
		// The number is stored as its decimal text, so setCause(200) followed by getCause returns
		// 200.
		super.setParameter("cause", String.valueOf(cause));
	}

	/**
	 * Set the protocol field of the header.
	 * 
	 * @param protocol
	 *            the protocol field.
	 */
	public void setProtocol(String protocol) {
		// The protocol shares the field that ValueHeader uses for the header value.
		super.stringValue = protocol;
	}

	/**
	 * Get the protocol field associated with the header.
	 * 
	 * @return the protocol associated with the header.
	 */
	public String getProtocol() {
		return super.stringValue;
	}

	/**
	 * Set the text parameter.
	 */
	public void setText(String text) {
		super.setParameter("text", text);
	}

	/**
	 * Get the text parameter. Return null if the parameter does not exist.
	 */
	public String getText() {
		return super.getParameter("text");
	}

}
