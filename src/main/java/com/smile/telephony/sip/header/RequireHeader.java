/*
 * Require header holding one option tag in the string inherited from ValueHeader. Its name is in
 * HeaderList's table, so a received value is parsed into a HeaderList whose elements are
 * RequireHeader instances made with the no-argument constructor.
 */
package com.smile.telephony.sip.header;

/**
 * Require header. Used to indicate features that must be supported in
 * order to process the request.
 */

public class RequireHeader extends ValueHeader {

	public static final String NAME = "Require";

	public RequireHeader() {
		super.setHeaderName(NAME);
	}

	/**
	 * Constructor taking the option tag value given as a string
	 * 
	 * @param s
	 *            Option tag of the header specified as a String
	 */
	public RequireHeader(String s) {
		this();
		// The tag is stored as given, with no parsing or validation.
		stringValue = s;
	}

	/**
	 * Sets the option tag of this Require header field to the newly supplied
	 * String value.
	 * <p>
	 * A sample usage of this header is illustrated below.
	 * 
	 * <pre>
	 *    String tag;
	 *    RequireHeader require = new RequireHeader();
	 *    tag = &quot;100rel&quot;;
	 *    require.setOptionTag(tag);
	 * </pre>
	 * 
	 * @param optionTag
	 *            Option tag of this header.
	 */
	public void setOptionTag(String optionTag) {
		// Overwrites the single stored tag, and getOptionTag returns exactly this string.
		stringValue = optionTag;
	}

	/**
	 * Returns the option tag of this require header field.
	 * <p>
	 * A sample usage of this header is illustrated below.
	 * 
	 * <pre>
	 *    RequireHeader requireHeader = // Method to get the RequireHeader goes here
	 *    String optionTag = requireHeader.getOptionTag();
	 * </pre>
	 * 
	 * @return The option tag of this header
	 */
	public String getOptionTag() {
		return stringValue;
	}

}
