/*
 * Organization header whose value is the free text kept in the string inherited from ValueHeader.
 */
package com.smile.telephony.sip.header;

/**
 * Organization header.
 */
public class OrganizationHeader extends ValueHeader {

	public static final String NAME = "Organization";

	public OrganizationHeader() {
		super();
		setHeaderName(NAME);
	}

	/**
	 * Construct an Organization header from its value.
	 * 
	 * @param o
	 *            string.
	 */
	public OrganizationHeader(String o) {
		this();
		// The constructor and both accessors work on that one string, so the text is stored as
		// given and is replaced, never appended to.
		stringValue = o;
	}

	/**
	 * Get the organization string from the header.
	 * 
	 * @return the organization string.
	 */
	public String getOrganization() {
		return stringValue;
	}

	/**
	 * Set the organization member
	 * 
	 * @param org
	 *            String to set
	 */
	public void setOrganization(String org) {
		stringValue = org;
	}

}
