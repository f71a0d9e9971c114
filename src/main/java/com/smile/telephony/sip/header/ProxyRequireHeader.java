/*
 * Proxy-Require header holding one option tag in the string inherited from ValueHeader. Because
 * HeaderList lists this name in its table, a received value is parsed into a HeaderList whose
 * elements are ProxyRequireHeader instances, each made with the no-argument constructor.
 */
package com.smile.telephony.sip.header;

/**
 * Proxy-Require header. Used to indicate proxy sensitive features that must be
 * supported.
 * <p>
 * The value of this header contains option tags. These tags identify special
 * capabilities or behaviors that the client expects the proxy to support.
 */
public class ProxyRequireHeader extends ValueHeader {

	public static final String NAME = "Proxy-Require";

	public ProxyRequireHeader() {
		setHeaderName(NAME);
	}

	/**
	 * Constructor taking the option tag value given as a string
	 * 
	 * @param o
	 *            Option tag of the header specified as a String
	 */
	public ProxyRequireHeader(String o) {
		this();
		// The tag is stored as given, with no parsing or checks.
		stringValue = o;
	}

	/**
	 * Sets the option tag of this ProxyRequire header field to the newly
	 * supplied String value.
	 * 
	 * <p>
	 * A sample usage of this header is illustrated below.
	 * 
	 * <pre>
	 *    String tag;
	 *    ProxyRequireHeader proxyRequire = new ProxyRequireHeader();
	 *    tag = &quot;uncertain0&quot;;
	 *    proxyRequire.setOptionTag(tag);
	 * </pre>
	 * 
	 * @param optionTag
	 *            Option tag of this header.
	 */
	public void setOptionTag(String optionTag) {
		// Replaces the single stored tag, since a header never holds more than one.
		stringValue = optionTag;
	}

	/**
	 * Returns the option tag of this ProxyRequire header field.
	 * 
	 * <p>
	 * A sample usage of this header is illustrated below.
	 * 
	 * <pre>
	 *    ProxyRequireHeader proxyRequireHeader = // Method to get the ProxyRequireHeader goes here
	 *    String optionTag = proxyRequireHeader.getOptionTag();
	 * </pre>
	 * 
	 * @return option tag of this header
	 */
	public String getOptionTag() {
		return stringValue;
	}

}
