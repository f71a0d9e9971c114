/*
 * Stores a MIME-Version value as separate major and minor numbers, parsed from a dotted string and
 * written back as major.minor.
 */
package com.smile.telephony.sip.header;

import java.text.ParseException;

/**
 * MIME version header. For SIP messages that contain MIME
 * contents.
 */
public class MimeVersionHeader extends ValueHeader {

	public static final String NAME = "MIME-Version";

	protected int majorVersion;

	protected int minorVersion;

	public MimeVersionHeader() {
		super.setHeaderName(MimeVersionHeader.NAME);
	}

	protected void parseValue(String value) throws ParseException {
		// With a dot, both sides must be integers, so 1.0 gives 1 and 0. Without one, the whole
		// value is the major number and minor becomes 0, so 2 encodes back as 2.0. Bad digits
		// raise NumberFormatException, not ParseException.
		int dot = value.indexOf('.');
		if (dot != -1) {
			majorVersion = Integer.parseInt(value.substring(0, dot));
			minorVersion = Integer.parseInt(value.substring(dot + 1));
		} else {
			majorVersion = Integer.parseInt(value);
			minorVersion = 0;
		}
	}

	/**
	 * Get the major Version number.
	 * 
	 * @return -- the major version number.
	 */
	public int getMajorVersion() {
		return majorVersion;
	}

	/**
	 * Get the minor version number.
	 * 
	 * @return -- the minor version number.
	 */
	public int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * Set the majorVersion number.
	 * 
	 * @param ver --
	 *            the major version number.
	 */
	public void setMajorVersion(int ver) {
		majorVersion = ver;
	}

	/**
	 * Set the minor Version number.
	 * 
	 * @param ver --
	 *            the minor version number.
	 */
	public void setMinorVersion(int ver) {
		minorVersion = ver;
	}

	public String encodeBody() {
		return majorVersion + "." + minorVersion;
	}

	public boolean equals(Object obj) {
		// Only the two numbers are compared, so any MimeVersionHeader with the same major and
		// minor is equal.
		if (!(obj instanceof MimeVersionHeader))
			return false;
		MimeVersionHeader mh = (MimeVersionHeader) obj;
		return majorVersion == mh.majorVersion
				&& minorVersion == mh.minorVersion;
	}

}
