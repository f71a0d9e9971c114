/*
 * A URI as scheme and scheme-specific text. Schemes without their own class (http:, mailto: and so
 * on, as carried by Call-Info or Alert-Info) are kept in this form; SipURI and TelURL take sip:,
 * sips: and tel:. encode gives the text as it goes on a request line or inside angle brackets.
 */
package com.smile.telephony.sip.address;

public class URI implements Cloneable {

	protected String scheme;

	/** the text after the colon, for a generic URI. */
	protected String schemeData;

	public URI() {
	}

	public URI(String scheme, String schemeData) {
		this.scheme = scheme;
		this.schemeData = schemeData;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String encode() {
		return scheme + ":" + schemeData;
	}

	public String toString() {
		return encode();
	}

	public boolean equals(Object other) {
		return other != null && other.getClass() == getClass()
				&& encode().equalsIgnoreCase(((URI) other).encode());
	}

	public int hashCode() {
		return encode().toLowerCase().hashCode();
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new InternalError(ex.toString());
		}
	}
}
